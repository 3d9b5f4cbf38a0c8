/*
 * Stand-in for the band website (www.band.us, auth.band.us, nid.naver.com), which can't be had here: a
 * small working replacement of the pages and the API the page scripts use, kept in memory. The Chromium
 * tests serve it for those https addresses through request routing.
 * - auth.band.us/login_page and nid.naver.com/nidlogin.login: the signed-out login page (id, password);
 *   its form posts to auth.band.us/login, which signs in with a session cookie for band.us.
 * - www.band.us/: the signed-in home with the user's bands as links to /band/<id>; signed out, every
 *   band.us page sends the visitor to the login page.
 * - www.band.us/band/<id>: the band page (write button, composer, photo button, attach dialog, publish
 *   button, post list; band-page.js); a band the user isn't a member of shows the join notice.
 * - POST /api/photos stores an uploaded photo and answers its id; POST /api/bands/<id>/posts stores a post
 *   and answers its number and URL; /band/<id>/post/<number> shows it.
 * site({users: [{id, password, name}], bands: [{id, name, members: [userId], readOnly}]}) gives
 * {handle({method, url, headers, body}) -> {status, headers, body}, photos, posts}.
 */
'use strict';
const fs = require('fs'), path = require('path');
const pageScript = fs.readFileSync(path.join(__dirname, 'band-page.js'), 'utf8');

module.exports = function site({users, bands}) {
  const sessions = new Map(), photos = [], posts = [];
  const escape = value => String(value).replace(/[&<>"]/g, c => ({'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;'})[c]);
  const page = (title, body, attributes = '') => ({status: 200, headers: {'content-type': 'text/html; charset=utf-8'},
    body: `<!doctype html><html lang="ko"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><title>${escape(title)}</title></head><body${attributes}>${body}</body></html>`});
  const json = (status, value) => ({status, headers: {'content-type': 'application/json; charset=utf-8'}, body: JSON.stringify(value)});
  // Sends the browser on with a script rather than a 302: the test's request routing doesn't see a redirect's next request.
  const redirect = (location, cookie) => Object.assign(page('이동', `<script>location.replace(${JSON.stringify(location)})</script>`), cookie ? {headers: {'content-type': 'text/html; charset=utf-8', 'set-cookie': cookie}} : {});
  const login = message => page('로그인', `<h1>로그인</h1>${message ? `<p role="alert">${escape(message)}</p>` : ''}<form method="post" action="https://auth.band.us/login">
<input type="text" name="id" placeholder="아이디" autocomplete="username"><input type="password" name="password" placeholder="비밀번호" autocomplete="current-password">
<button type="submit">로그인</button></form><a href="https://nid.naver.com/nidlogin.login">네이버로 로그인</a>`);
  const header = '<header><a href="/">내 밴드</a> <a href="/logout">로그아웃</a></header>';

  function handle({method, url, headers, body}) {
    const address = new URL(url), route = address.pathname;
    if (address.hostname === 'auth.band.us' || address.hostname === 'nid.naver.com') {
      if (method !== 'POST' || route !== '/login') return login('');
      const form = new URLSearchParams(String(body || '')), user = users.find(u => u.id === form.get('id') && u.password === form.get('password'));
      if (!user) return login('아이디 또는 비밀번호가 올바르지 않습니다.');
      const session = Math.random().toString(36).slice(2); sessions.set(session, user);
      return redirect('https://www.band.us/', `band_session=${session}; Domain=band.us; Path=/; Secure; HttpOnly`);
    }
    const session = (/(?:^|;\s*)band_session=([^;]+)/.exec(headers.cookie || '') || [])[1], user = sessions.get(session);
    if (!user) return route.startsWith('/api/') ? json(401, {message: '로그인이 필요합니다.'}) : redirect('https://auth.band.us/login_page');
    if (route === '/logout') { sessions.delete(session); return redirect('https://auth.band.us/login_page', 'band_session=; Domain=band.us; Path=/; Max-Age=0'); }
    const mine = bands.filter(band => band.members.includes(user.id));
    if (route === '/') return page('내 밴드', `${header}<h1>내 밴드</h1><ul>${mine.map(band => `<li><a href="/band/${band.id}">${escape(band.name)}</a></li>`).join('')}</ul>`);
    if (method === 'POST' && route === '/api/photos') {
      if (!body || !body.length) return json(400, {message: '사진 파일이 비어 있습니다.'});
      photos.push({owner: user.id, type: headers['content-type'], bytes: body}); return json(200, {id: String(photos.length)});
    }
    const match = /^\/(?:api\/bands|band)\/(\d+)(\/posts?)?(?:\/(\d+))?\/?$/.exec(route), band = match && bands.find(b => b.id === match[1]);
    if (!band) return json(404, {message: '없는 주소입니다.'});
    const member = band.members.includes(user.id), own = posts.filter(post => post.band === band.id);
    if (method === 'POST' && route.startsWith('/api/')) {
      let post; try { post = JSON.parse(String(body)); } catch (error) { return json(400, {message: '요청 형식이 올바르지 않습니다.'}); }
      if (!member || band.readOnly) return json(403, {message: '이 밴드에 글을 쓸 수 없습니다.'});
      const chosen = (post.photos || []).map(id => photos[Number(id) - 1]);
      if (chosen.some(photo => !photo || photo.owner !== user.id)) return json(400, {message: '첨부한 사진을 찾지 못했습니다.'});
      if (!String(post.content || '').trim() && !chosen.length) return json(400, {message: '내용을 입력해주세요.'});
      const number = own.length + 1, stored = {band: band.id, number, author: user.id, content: String(post.content || ''), photos: post.photos || [], url: `https://www.band.us/band/${band.id}/post/${number}`};
      posts.push(stored); return json(200, {post: {number, url: stored.url, content: stored.content}});
    }
    if (!member) return page(band.name, `${header}<h1>${escape(band.name)}</h1><p>가입한 멤버만 이용할 수 있습니다.</p><button type="button">밴드 가입하기</button>`);
    if (match[3]) { const post = own.find(p => p.number === Number(match[3])); return post ? page(band.name, `${header}<article><p>${escape(post.content)}</p><p>사진 ${post.photos.length}장</p></article>`) : json(404, {message: '글을 찾을 수 없습니다.'}); }
    return page(band.name, `${header}<h1>${escape(band.name)}</h1>
${band.readOnly ? '<p>이 밴드는 리더만 글을 쓸 수 있습니다.</p>' : '<button type="button" id="write">글쓰기</button>'}
<section id="composer" hidden><div id="editor" contenteditable="true" aria-label="글 내용" style="min-height:120px;border:1px solid #999"></div><div id="media"></div>
<label class="_btnPhoto">사진<input id="photoInput" type="file" accept="image/*" multiple hidden></label><p id="postError" role="alert"></p>
<button type="button" id="publish" disabled>게시</button></section>
<div id="attach" role="dialog" hidden><ul id="previews"></ul><p id="uploadError" role="alert"></p><button type="button" id="attachButton" disabled>첨부하기</button></div>
<ul id="posts">${own.slice().reverse().map(post => `<li><a href="${post.url}">${escape(post.content)}</a></li>`).join('')}</ul><script>${pageScript}</script>`, ` data-band="${band.id}"`);
  }
  return {handle, photos, posts};
};
