/*
 * Injected into band pages by Session.injectObserver (several times per page; only the first one takes).
 * Defines window.__bandMobileNetwork: arm(token, bandId) starts counting the page's own write requests
 * (fetch and XMLHttpRequest); snapshot() tells how many were post writes (`writes`) or other writes
 * (`unknown`), whether a response came back, the post URL of that band found in a response (`receipt`) and
 * a failure message from a refused response (`error`). Arming again with the same token keeps the counts.
 */
(() => {
  if (window.__bandMobileNetwork) return;
  const state = {armed: false, token: '', bandId: '', writes: 0, unknown: 0, responseSeen: false, receipt: '', error: ''};
  const path = url => { try { return new URL(url, location.href).pathname; } catch (e) { return ''; } };
  const count = (method, url) => {
    if (!state.armed || /^(GET|HEAD|OPTIONS)$/i.test(method || 'GET')) return false;
    if (/\/posts?(\/|$)/i.test(path(url))) state.writes += 1; else state.unknown += 1;
    return true;
  };
  const read = (status, text) => {
    state.responseSeen = true;
    const found = String(text || '').replace(/\\\//g, '/').match(new RegExp('https://(?:www\\.)?band\\.us/band/' + state.bandId + '/post/\\d+'));
    if (status < 400 && found) state.receipt = found[0];
    if (status >= 400) { let message = ''; try { const body = JSON.parse(text); message = body.message || body.error || ''; } catch (e) { } state.error = message || '게시 요청이 거절되었습니다 (HTTP ' + status + ')'; }
  };
  const fetched = window.fetch;
  window.fetch = function (input, init) {
    const request = input instanceof Request ? input : null, watched = count((init && init.method) || (request ? request.method : 'GET'), request ? request.url : String(input));
    const pending = fetched.apply(this, arguments);
    if (watched) pending.then(response => response.clone().text().then(text => read(response.status, text)), () => { });
    return pending;
  };
  const open = XMLHttpRequest.prototype.open, send = XMLHttpRequest.prototype.send;
  XMLHttpRequest.prototype.open = function (method, url) { this.__quadeRioRequest = [method, url]; return open.apply(this, arguments); };
  XMLHttpRequest.prototype.send = function () {
    const [method, url] = this.__quadeRioRequest || [];
    if (count(method, url)) this.addEventListener('load', () => read(this.status, this.responseType === '' || this.responseType === 'text' ? this.responseText : JSON.stringify(this.response)));
    return send.apply(this, arguments);
  };
  window.__bandMobileNetwork = {
    arm(token, bandId) { if (state.armed && state.token === token) return; Object.assign(state, {armed: true, token, bandId: String(bandId).replace(/\D/g, ''), writes: 0, unknown: 0, responseSeen: false, receipt: '', error: ''}); },
    snapshot() { return {ready: true, writes: state.writes, unknown: state.unknown, mutations: state.writes + state.unknown, responseSeen: state.responseSeen, receipt: state.receipt, error: state.error}; }
  };
})();
