/*
 * Stand-in for the licence sign-in server that auth.html calls (the real one can't be had). It holds no
 * licence accounts and has issued no tokens, so it refuses every sign-in (POST /login with id, password,
 * device) and every member list (POST /members with token). Answers allow any origin, since auth.html
 * runs from file:///android_asset/. handle(method, path, form: URLSearchParams) -> {status, headers, body}.
 */
'use strict';
module.exports = function handle(method, path, form) {
  const answer = (status, value) => ({status, headers: {'content-type': 'application/json; charset=utf-8', 'access-control-allow-origin': '*'}, body: JSON.stringify(value)});
  if (method !== 'POST') return answer(405, {message: 'POST만 받습니다.'});
  if (path === '/login') {
    if (!form.get('id') || !form.get('password') || !form.get('device')) return answer(400, {message: '아이디, 비밀번호와 기기 정보가 필요합니다.'});
    return answer(401, {message: '등록되지 않은 아이디이거나 비밀번호가 맞지 않습니다.'});
  }
  if (path === '/members') return answer(401, {message: '관리자 로그인이 필요합니다.'});
  return answer(404, {message: '없는 주소입니다.'});
};
