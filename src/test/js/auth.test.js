// auth.html in headless Chromium, with a BandAuth object as AuthGate supplies it and the licence-server
// stand-in answering at the page's own server address.
'use strict';
const {test, before, after} = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs'), path = require('node:path');
const {launch} = require('./chromium.js');
const licence = require('../../../stubs/licence-server/server.js');
const page = path.join(__dirname, '../../../src/main/assets/auth.html');
const server = /const SERVER = '([^']+)'/.exec(fs.readFileSync(page, 'utf8'))[1];

let browser;
before(async () => { browser = await launch(); });
after(() => browser.close());

async function open(query) {
  const context = await browser.newContext(), sent = [];
  await context.route('**/*', route => {
    const request = route.request(), url = new URL(request.url());
    if (url.origin !== server) return url.protocol === 'file:' ? route.continue() : route.abort();
    sent.push(url.pathname + ' ' + request.postData());
    return route.fulfill(licence(request.method(), url.pathname, new URLSearchParams(request.postData() || '')));
  });
  const tab = await context.newPage();
  await tab.addInitScript(() => {
    window.calls = [];
    window.BandAuth = {onAuthSuccess: (...values) => calls.push(['onAuthSuccess', ...values]), closeAdmin: () => calls.push(['closeAdmin']), logout: () => calls.push(['logout']),
      getToken: () => 'admin-token', getDeviceId: () => 'device-7'};
  });
  await tab.goto('file://' + page + query);
  return {tab, sent};
}

test('sign-in refuses an empty field without a request and shows the server refusal of a filled form', async () => {
  const {tab, sent} = await open('');
  await tab.fill('#id', 'member1');
  await tab.click('button[type=submit]');
  assert.match(await tab.textContent('#message'), /입력해주세요/);
  assert.deepEqual(sent, []);
  await tab.fill('#password', 'secret');
  await tab.click('button[type=submit]');
  await tab.waitForFunction(() => /등록되지 않은/.test(document.getElementById('message').textContent));
  assert.deepEqual(sent, ['/login id=member1&password=secret&device=device-7']);
  assert.deepEqual(await tab.evaluate(() => calls), []);
  await tab.context().close();
});

test('admin mode asks for the members with the token and its close and logout buttons call the bridge', async () => {
  const {tab, sent} = await open('?mode=admin');
  assert.equal(await tab.isVisible('#login'), false);
  await tab.waitForFunction(() => document.getElementById('message').textContent);
  await tab.click('#close');
  await tab.click('#logout');
  assert.deepEqual([sent, await tab.evaluate(() => calls)], [['/members token=admin-token'], [['closeAdmin'], ['logout']]]);
  await tab.context().close();
});
