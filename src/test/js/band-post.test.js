// band-post.js and mobile-observer.js in headless Chromium on the band site stand-in, driven command by
// command with the engine's own page scripts, taken from PostingEngine.java.
'use strict';
const {test, before, after} = require('node:test');
const assert = require('node:assert');
const {randomUUID} = require('node:crypto');
const fs = require('node:fs'), path = require('node:path');
const {launch, serveBand} = require('./chromium.js');
const root = path.join(__dirname, '../../..'), read = file => fs.readFileSync(path.join(root, file), 'utf8');
const script = read('src/main/assets/band-post.js'), observer = read('src/main/assets/mobile-observer.js');
const engine = read('src/main/java/kr/quaderio/mobile/PostingEngine.java');
const band = require('../../../stubs/band-site/site.js')({users: [{id: 'desk@example.com', password: 'pw-1', name: '데스크'}],
  bands: [{id: '101', name: '동네 소식', members: ['desk@example.com']}, {id: '102', name: '공지 전용', members: ['desk@example.com'], readOnly: true}, {id: '103', name: '남의 밴드', members: []}]});

// The engine's Java string expressions (the command wrapper and its evaluate() snippets) run as JavaScript.
const javascript = (expression, ...names) => new Function(...names, 'return ' + expression.replace('.replaceAll(";+$", "")', '.replace(/;+$/, "")'));
const wrapper = javascript(/String source = ([\s\S]+?);\n\s*evaluate\(source/.exec(engine)[1], 'payload', 'name', 'observedWrites', 'observedUnknown', 'observedResponse', 'script');
const snippets = Object.fromEntries([...engine.matchAll(/evaluate\(("\(\(\)=>\{[\s\S]*?\}\)\(\)")\s*,\s*(\w+) ->/g)].map(m => [m[2], javascript(m[1], 'JSONObject', 'token', 'fileSelector', 'entry')]));
const handled = new Set([...engine.slice(engine.indexOf('void handle('), engine.indexOf('String failureStage()')).matchAll(/case "(\w+)"/g)].map(m => m[1]));
const photos = ['a.png', 'b.png'].map(name => ({name, mimeType: 'image/png', buffer: Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==', 'base64')}));

let browser;
before(async () => { browser = await launch(); });
after(() => browser.close());

async function open(signedIn = true) {
  const context = await browser.newContext();
  await serveBand(context, band);
  const page = await context.newPage();
  await page.goto('https://www.band.us/');
  if (signedIn) { await page.fill('[name=id]', 'desk@example.com'); await page.fill('[name=password]', 'pw-1'); await Promise.all([page.waitForURL('https://www.band.us/'), page.click('button[type=submit]')]); }
  return page;
}

// One post as the engine runs it: same payload, same wrapper, its "not yet" answers asked again.
function run(page, entry) {
  const state = {token: randomUUID(), published: false, writes: 0, unknown: 0, response: false};
  const payload = name => ({toString: () => JSON.stringify({command: name, token: state.token, bandId: entry.bandId, body: entry.body, files: entry.photos.map(p => p.name),
    photoCount: entry.photos.length, mediaKind: 'photo', replaceBody: true, boardContext: entry.photos.map(p => p.name + ' ').join(''), allowEditorRecovery: !state.published})});
  return Object.assign(state, {
    async command(name, want) {
      for (let attempt = 0; ; attempt += 1) {
        const result = await page.evaluate(wrapper(payload, name, state.writes, state.unknown, state.response, script));
        state.writes = Math.max(state.writes, result.network.writes || 0); state.unknown = Math.max(state.unknown, result.network.unknown || 0); state.response ||= !!result.network.responseSeen;
        if (handled.has(result.state) || attempt > 40) { assert.equal(result.state, want, name + ' → ' + JSON.stringify(result)); return result; }
        await page.waitForTimeout(150);
      }
    },
    snippet: (name, fileSelector) => page.evaluate(snippets[name]({quote: JSON.stringify}, state.token, fileSelector, {optString: key => entry[key]})),
    tap: point => page.mouse.click(point.x, point.y)
  });
}

test('a post with text and two photos reaches confirmed with the stored post and the observer receipt', async () => {
  const page = await open(), entry = {bandId: '101', body: '오늘의 소식입니다.\n\n둘째 문단  띄어쓰기\n구인구직은 예시잡\nhttps://jobs.example', photos};
  const chooserShown = page.waitForEvent('filechooser'), post = run(page, entry);
  await post.command('inspect_session', 'session_ready');
  await page.goto('https://www.band.us/band/101');
  await post.command('inspect_page', 'page_ready');
  await page.evaluate(observer); await page.evaluate(observer);
  await post.command('ensure_editor', 'opener_ready');
  await post.tap(await post.command('validate_opener', 'opener_validated'));
  await post.command('ensure_editor', 'editor_ready');
  await post.command('prepare_paste', 'paste_focus_ready');
  await post.command('select_body', 'paste_selection_ready');
  assert.deepEqual(await post.snippet('ok'), {ok: true});
  await post.command('verify_paste', 'body_ready');
  const input = await post.command('file_input', 'file_input_ready');
  await post.tap(await post.snippet('rect', input.selector));
  const chooser = await chooserShown;
  assert.ok(chooser.isMultiple());
  await page.setInputFiles(input.selector, photos);
  await post.command('wait_upload', 'attachment_action');
  await post.tap(await post.command('validate_attachment', 'attachment_validated'));
  await post.command('wait_upload', 'upload_ready');
  await post.command('submit', 'publish_action');
  const publish = await post.command('validate_publish', 'publish_validated');
  assert.equal((await post.snippet('snapshot')).ready, true);
  post.published = true; await post.tap(publish);
  const confirmed = await post.command('confirm', 'confirmed');
  const stored = band.posts.at(-1);
  assert.deepEqual([stored.band, stored.content, stored.photos.length, confirmed.postUrl], ['101', entry.body, 2, 'https://www.band.us/band/101/post/1']);
  await page.waitForFunction(() => window.__bandMobileNetwork.snapshot().responseSeen);
  assert.deepEqual(await post.snippet('snapshot'), {ready: true, writes: 1, unknown: 0, mutations: 1, responseSeen: true, receipt: stored.url, error: ''});
  await page.context().close();
});

test('list_bands answers the signed-in bands and login_required when signed out', async () => {
  const evaluate = (page, command) => page.evaluate(script.replace('__PAYLOAD__', `{command:'${command}'}`));
  const out = await open(false);
  assert.deepEqual([await evaluate(out, 'list_bands'), await evaluate(out, 'inspect_session')], [{state: 'login_required'}, {state: 'login_required'}]);
  await out.context().close();
  const page = await open();
  assert.deepEqual(await evaluate(page, 'list_bands'), {state: 'bands', bands: [{id: '101', name: '동네 소식'}, {id: '102', name: '공지 전용'}]});
  await page.context().close();
});

test('the scripts stop at a band without a write button, other text in the editor and a disabled publish button', async () => {
  const page = await open(), post = run(page, {bandId: '102', body: '본문', photos: []});
  await page.goto('https://www.band.us/band/102');
  await post.command('inspect_page', 'page_ready');
  await post.command('ensure_editor', 'posting_restricted');
  const other = run(page, {bandId: '101', body: '본문', photos: []});
  await page.goto('https://www.band.us/band/101');
  await other.tap(await other.command('validate_opener', 'opener_validated'));
  await page.keyboard.type('다른 글');
  await other.command('ensure_editor', 'existing_draft');
  await page.reload();
  await other.tap(await other.command('validate_opener', 'opener_validated'));
  await other.command('prepare_paste', 'paste_focus_ready');
  assert.equal((await other.command('submit', 'submit_disabled')).diag.media.reason, 'publish_disabled');
  await page.context().close();
});
