// LoginController.FILL, taken from LoginController.java, in headless Chromium on the band site stand-in,
// called the way LoginController calls it (JSON string literals).
'use strict';
const {test, before, after} = require('node:test');
const assert = require('node:assert');
const fs = require('node:fs'), path = require('node:path');
const {launch, serveBand} = require('./chromium.js');
const source = fs.readFileSync(path.join(__dirname, '../../../src/main/java/kr/quaderio/mobile/LoginController.java'), 'utf8');
const FILL = /FILL = """\n([\s\S]*?)""";/.exec(source)[1].replace(/^ {8}/gm, '');
const fill = (mode, id, password) => '(' + FILL + ')(' + JSON.stringify(mode) + ', ' + JSON.stringify(id) + ', ' + JSON.stringify(password) + ')';
const band = require('../../../stubs/band-site/site.js')({users: [{id: 'kim', password: 'pw"1', name: '김'}], bands: [{id: '201', name: '우리 동네', members: ['kim']}]});

let browser;
before(async () => { browser = await launch(); });
after(() => browser.close());

test('FILL takes the Naver button, fills and submits the Naver login and stops at a captcha', async () => {
  const context = await browser.newContext();
  await serveBand(context, band);
  const page = await context.newPage();
  await page.goto('https://www.band.us/');
  await page.waitForURL('https://auth.band.us/login_page');
  assert.equal(await page.evaluate(fill('naver', 'kim@naver.com', 'pw"1')), 'login');
  await page.waitForURL('https://nid.naver.com/nidlogin.login');
  await page.evaluate(() => document.querySelector('form').insertAdjacentHTML('beforeend', '<input type="text" name="captcha">'));
  assert.equal(await page.evaluate(fill('naver', 'kim', 'pw"1')), 'check');
  await page.reload();
  assert.equal(await page.evaluate(fill('naver', 'kim', 'pw"1')), 'submitted');
  await page.waitForURL('https://www.band.us/');
  assert.deepEqual(await page.locator('li a').allTextContents(), ['우리 동네']);
  await context.close();
});
