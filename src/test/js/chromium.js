// Shared by the Chromium tests: Debian's chromium as the machine allows it, and the band site stand-in
// served for the band site's https addresses (every other address is refused).
'use strict';
const {chromium} = require('playwright-core');

exports.launch = () => chromium.launch({executablePath: '/usr/bin/chromium', args: ['--headless', '--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking', '--disable-component-update', '--disable-sync']});

exports.serveBand = (context, band) => context.route('**/*', async route => {
  const request = route.request();
  if (!/^https:\/\/(www\.band\.us|band\.us|auth\.band\.us|nid\.naver\.com)\//.test(request.url())) return route.abort();
  await route.fulfill(band.handle({method: request.method(), url: request.url(), headers: await request.allHeaders(), body: request.postDataBuffer()}));
});
