/*
 * The page side of the desk on the band site: one expression over the payload placeholder at its end
 * ({command, token, bandId, body, files, photoCount, mediaKind, replaceBody, boardContext,
 * allowEditorRecovery, network}) that carries out one command on the current page and answers a plain
 * object {state, ...} as PostingEngine.handle reads it (any state it does not know means "not yet").
 * Tap points are {x, y, viewport} in CSS pixels; `diag` carries the counts FailureReport keeps.
 * `list_bands` answers the signed-in user's bands for MainActivity.collect().
 */
((data) => {
  const command = data.command, network = data.network || {}, bandId = String(data.bandId || '').replace(/\D/g, '');
  const visible = e => !!e && e.isConnected && e.getClientRects().length > 0 && getComputedStyle(e).visibility !== 'hidden';
  const label = e => (e.getAttribute('aria-label') || e.getAttribute('title') || e.textContent || '').trim().replace(/\s+/g, ' ');
  const find = (root, pattern) => [...root.querySelectorAll('button,a,[role=button]')].filter(e => visible(e) && pattern.test(label(e)));
  const enabled = e => !e.disabled && e.getAttribute('aria-disabled') !== 'true';
  const point = (e, answer) => { e.scrollIntoView({block: 'center'}); const r = e.getBoundingClientRect(); return Object.assign(answer, {x: r.left + r.width / 2, y: r.top + r.height / 2, viewport: innerWidth}); };
  // The editor's text line by line: a block after the first child starts a line, a <br> ends one unless it closes a block.
  const textOf = root => {
    let out = '';
    const walk = node => node.childNodes.forEach((child, index) => {
      if (child.nodeType === 3) out += child.data;
      else if (child.nodeName === 'BR') { if (node === root || child !== node.lastChild) out += '\n'; }
      else if (child.nodeType === 1) { if (index > 0 && /^(DIV|P|LI|H[1-6]|BLOCKQUOTE)$/.test(child.nodeName)) out += '\n'; walk(child); }
    });
    walk(root); return out.replace(/\u00a0/g, ' ').trim();
  };
  const band = /^(www\.)?band\.us$/.test(location.hostname);
  if (document.readyState !== 'complete') return {state: 'loading'};
  const signedIn = band && !!document.querySelector('a[href*="logout"]');
  if (command === 'inspect_session') return {state: document.querySelector('[id*=captcha i],[class*=captcha i],iframe[src*=captcha]') ? 'security_check' : signedIn ? 'session_ready' : 'login_required'};
  if (!signedIn) return {state: 'login_required'};
  if (command === 'list_bands') {
    const bands = new Map();
    document.querySelectorAll('a[href]').forEach(a => { const match = /^https:\/\/(?:www\.)?band\.us\/band\/(\d+)\/?$/.exec(a.href), name = label(a); if (match && name && !bands.has(match[1])) bands.set(match[1], {id: match[1], name}); });
    return {state: 'bands', bands: [...bands.values()]};
  }
  if (!new RegExp('^/band/' + bandId + '(/|$)').test(location.pathname)) return {state: 'loading'};
  if (find(document, /^(밴드 )?가입하기$/).length || /가입한 멤버만/.test(document.body.innerText)) return {state: command === 'inspect_page' ? 'membership_unavailable' : 'membership_removed'};
  const editors = [...document.querySelectorAll('[contenteditable=true],[contenteditable=""]')].filter(visible);
  const opener = find(document, /^(글쓰기|글 쓰기|새 글 쓰기)$/)[0], editor = editors[0];
  if (command === 'inspect_page') return {state: 'page_ready', diag: {ready: true, openers: opener ? 1 : 0, editors: editors.length}};
  const expected = (data.body || '').replace(/\r/g, '').trim(), bound = window.__quadeRioPostV1, binding = bound && bound.token === data.token && bound.editor === editor ? bound : null;
  const publishPattern = /^(게시|게시하기|올리기|등록)$/;
  let composer = editor;
  while (composer && composer !== document.body && !find(composer, publishPattern).length) composer = composer.parentElement;
  const photos = root => [...root.querySelectorAll('img,video')].filter(e => visible(e) && e.getBoundingClientRect().width >= 40).length;
  const attached = composer ? photos(composer) : 0;
  if (command === 'ensure_editor' || command === 'validate_opener') {
    if (editor) return textOf(editor) || attached ? {state: 'existing_draft', diag: {editors: editors.length, comparison: {expectedLength: expected.length, actualLength: textOf(editor).length}, media: {expected: data.photoCount, visible: attached}}} : {state: 'editor_ready'};
    if (!opener) return {state: 'posting_restricted', diag: {openers: 0, editors: 0}};
    return command === 'ensure_editor' ? {state: 'opener_ready'} : point(opener, {state: 'opener_validated'});
  }
  if (command === 'recover_editor') {
    if (!editor) return opener ? {state: 'opener_ready'} : {state: 'editor_recovery_blocked', diag: {openers: 0}};
    const text = textOf(editor);
    if (!text && !attached) return {state: 'editor_recovered', preservedMedia: false};
    if (data.allowEditorRecovery && text === expected && attached === data.photoCount) return {state: 'editor_recovered', preservedMedia: true};
    return {state: 'editor_recovery_blocked', diag: {comparison: {expectedLength: expected.length, actualLength: text.length}, media: {expected: data.photoCount, visible: attached}}};
  }
  if (!editor || !composer) return command === 'confirm' ? confirm() : {state: 'state_lost', diag: {editors: editors.length}};
  if (command === 'prepare_paste') {
    if (!binding) {
      const fresh = {token: data.token, editor, expectedBody: data.body, pasteArmed: false, userEdited: false, programInput: false};
      editor.addEventListener('input', () => { if (!fresh.programInput) fresh.userEdited = true; });
      window.__quadeRioPostV1 = fresh;
    }
    editor.focus({preventScroll: true});
    return {state: 'paste_focus_ready'};
  }
  if (command === 'select_body' || command === 'verify_selection') {
    if (!binding) return {state: 'state_lost', diag: {binding: {sameToken: !!bound && bound.token === data.token, connected: !!bound && !!bound.editor && bound.editor.isConnected}}};
    if (binding.userEdited) return {state: 'user_editing'};
    const selection = getSelection();
    if (command === 'select_body') { editor.focus({preventScroll: true}); const range = document.createRange(); range.selectNodeContents(editor); selection.removeAllRanges(); selection.addRange(range); }
    if (document.activeElement === editor && selection.rangeCount && editor.contains(selection.getRangeAt(0).commonAncestorContainer)) { binding.pasteArmed = true; return {state: 'paste_selection_ready'}; }
    binding.selectionTries = (binding.selectionTries || 0) + 1;
    return {state: binding.selectionTries > 5 ? 'selection_failed' : 'selection_pending', diag: {caret: selection.rangeCount > 0}};
  }
  if (command === 'verify_paste') {
    if (!binding) return {state: 'state_lost'};
    if (binding.userEdited) return {state: 'user_editing'};
    const text = textOf(editor), comparison = {expectedLength: expected.length, actualLength: text.length};
    if (text === expected) { binding.programInput = false; binding.pasteArmed = false; return {state: 'body_ready', diag: {comparison}}; }
    let first = 0; while (first < text.length && text[first] === expected[first]) first += 1;
    Object.assign(comparison, {reason: text ? 'different' : 'empty', firstDifference: first, actualLines: text.split('\n').length, expectedLines: expected.split('\n').length, onlyLineBreaks: text.replace(/\n/g, '') === expected.replace(/\n/g, '')});
    return {state: text ? 'body_mismatch' : 'paste_failed', diag: {comparison}};
  }
  if (command === 'file_input') {
    const inputs = [...composer.querySelectorAll('input[type=file]')].filter(e => !e.accept || /image/.test(e.accept));
    if (!inputs.length) return {state: 'file_input_missing'};
    const input = inputs.find(e => e.multiple) || inputs[0];
    if (!input.multiple && data.photoCount > 1) return {state: 'file_input_single'};
    input.setAttribute('data-quaderio-file', data.token);
    return {state: 'file_input_ready', selector: 'input[data-quaderio-file="' + data.token + '"]'};
  }
  if (command === 'wait_upload' || command === 'validate_attachment') {
    const dialogs = [...document.querySelectorAll('[role=dialog]')].filter(e => visible(e) && !e.contains(editor));
    if (dialogs.length > 1) return {state: 'attachment_ambiguous', diag: {modals: dialogs.length}};
    if (dialogs.length) {
      const dialog = dialogs[0], previews = photos(dialog), busy = !!dialog.querySelector('[aria-busy=true]'), attach = find(dialog, /^(첨부|첨부하기)$/)[0], clicks = Number(dialog.dataset.quaderioClicks || 0);
      const diag = {modals: 1, media: {expected: data.photoCount, visible: previews, busy, reason: busy ? 'upload_busy' : previews !== data.photoCount ? 'count_mismatch' : ''}, attachment: {expected: data.photoCount, previews, enabled: !!attach && enabled(attach), busy, clicked: clicks > 0, attempts: clicks}};
      if ([...dialog.querySelectorAll('[role=alert]')].some(e => e.textContent.trim())) return {state: 'upload_failed', diag};
      if (busy || !attach || !enabled(attach)) return {state: 'uploading', diag};
      if (previews !== data.photoCount) return {state: 'upload_count_mismatch', diag};
      if (clicks >= 2) return {state: 'attachment_stalled', diag};
      if (command === 'wait_upload') return {state: 'attachment_action', diag};
      dialog.dataset.quaderioClicks = clicks + 1;
      return point(attach, {state: 'attachment_validated', diag});
    }
    const busy = !!composer.querySelector('[aria-busy=true]'), diag = {media: {expected: data.photoCount, visible: attached, busy, reason: busy ? 'upload_busy' : attached !== data.photoCount ? 'count_mismatch' : ''}};
    return {state: busy || !attached ? 'uploading' : attached === data.photoCount ? 'upload_ready' : 'upload_count_mismatch', diag};
  }
  if (command === 'submit' || command === 'validate_publish') {
    const lists = [...document.querySelectorAll('[role=listbox]')].filter(visible);
    if (lists.length > 1) return {state: 'board_ambiguous', diag: {board: {stage: 'list', options: lists.length}}};
    if (lists.length) {
      const options = [...lists[0].querySelectorAll('[role=option]')].filter(e => visible(e) && e.getAttribute('aria-disabled') !== 'true');
      const next = options.find(e => !e.dataset.quaderioTried);
      if (!options.length) return {state: 'board_unmatched', diag: {board: {stage: 'list', options: 0}}};
      if (!next) return {state: 'board_selection_failed', diag: {board: {stage: 'list', options: options.length, attempted: options.length}}};
      next.dataset.quaderioTried = '1';
      return point(next, {state: 'board_action', diag: {board: {stage: 'list', options: options.length, chosen: label(next)}}});
    }
    const buttons = find(composer, publishPattern), publish = buttons[0];
    const diag = {publishButtons: buttons.length, media: {expected: data.photoCount, visible: attached, reason: publish && !enabled(publish) ? 'publish_disabled' : ''}, attachment: {enabled: !!publish && enabled(publish), previews: attached}};
    if (!publish) return {state: 'submit_missing', diag};
    if (!enabled(publish)) return {state: 'submit_disabled', diag};
    if (command === 'submit') return {state: 'publish_action', diag};
    window.__quadeRioKnownPosts = {token: data.token, links: posts().map(a => a.href)};
    return point(publish, {state: 'publish_validated', diag});
  }
  if (command === 'confirm') return confirm();
  return {state: 'unknown_command'};
  function posts() { return [...document.querySelectorAll('a[href]')].filter(a => new RegExp('^https://(?:www\\.)?band\\.us/band/' + bandId + '/post/\\d+/?$').test(a.href)); }
  function confirm() {
    if (new RegExp('^https://(?:www\\.)?band\\.us/band/' + bandId + '/post/\\d+/?$').test(network.receipt || '')) return {state: 'confirmed', postUrl: network.receipt};
    const known = window.__quadeRioKnownPosts && window.__quadeRioKnownPosts.token === data.token ? window.__quadeRioKnownPosts.links : null;
    const fresh = known ? posts().filter(a => !known.includes(a.href) && textOf(a).startsWith(expected.split('\n')[0])) : [];
    if (fresh.length === 1) return {state: 'confirmed', postUrl: fresh[0].href};
    return {state: editor && visible(editor) ? 'publishing' : 'submitted'};
  }
})(__PAYLOAD__)
