/*
 * Stand-in for the band site's own script on a band page (site.js puts it inline into the page): "글쓰기"
 * opens the composer; the photo button's file input uploads each chosen photo to the photo API and shows
 * its preview in the attach dialog; "첨부하기" moves the previews into the composer; "게시" sends the text
 * and photo numbers through fetch to the post API and lists the stored post. "게시" stays disabled while
 * the composer is empty or the attach dialog is open.
 */
(() => {
  const $ = selector => document.querySelector(selector), band = document.body.dataset.band;
  const composer = $('#composer'), editor = $('#editor'), media = $('#media'), dialog = $('#attach'), previews = $('#previews'), attach = $('#attachButton'), publish = $('#publish'), input = $('#photoInput');
  const text = () => [...editor.childNodes].map((node, index) => (index && /^(DIV|P)$/.test(node.nodeName) ? '\n' : '') + (node.nodeName === 'BR' ? '\n' : node.textContent)).join('').replace(/\u00a0/g, ' ').trim();
  const refresh = () => { publish.disabled = !(text() || media.children.length) || !dialog.hidden; };
  if ($('#write')) $('#write').addEventListener('click', () => { composer.hidden = false; editor.focus(); refresh(); });
  editor.addEventListener('input', refresh);
  input.addEventListener('change', () => {
    const files = [...input.files]; if (!files.length) return;
    previews.textContent = ''; $('#uploadError').textContent = ''; attach.disabled = true; dialog.hidden = false; refresh();
    Promise.all(files.map(file => {
      const item = document.createElement('li'), image = new Image(); image.src = URL.createObjectURL(file); image.alt = file.name; image.width = 96;
      item.setAttribute('aria-busy', 'true'); item.append(image); previews.append(item);
      return fetch('/api/photos', {method: 'POST', headers: {'content-type': file.type || 'application/octet-stream'}, body: file})
        .then(response => response.json().then(answer => { if (!response.ok) throw new Error(answer.message); item.dataset.photo = answer.id; item.removeAttribute('aria-busy'); }));
    })).then(() => { input.value = ''; attach.disabled = false; }, error => { $('#uploadError').textContent = '사진 업로드 실패: ' + error.message; });
  });
  attach.addEventListener('click', () => {
    for (const item of [...previews.children]) { const figure = document.createElement('figure'); figure.dataset.photo = item.dataset.photo; figure.append(item.querySelector('img')); media.append(figure); }
    previews.textContent = ''; dialog.hidden = true; refresh();
  });
  publish.addEventListener('click', () => {
    publish.disabled = true; $('#postError').textContent = '';
    fetch('/api/bands/' + band + '/posts', {method: 'POST', headers: {'content-type': 'application/json'}, body: JSON.stringify({content: text(), photos: [...media.children].map(figure => figure.dataset.photo)})})
      .then(response => response.json().then(answer => {
        if (!response.ok) throw new Error(answer.message);
        const item = document.createElement('li'), link = document.createElement('a'); link.href = answer.post.url; link.textContent = answer.post.content; item.append(link); $('#posts').prepend(item);
        editor.textContent = ''; media.textContent = ''; composer.hidden = true;
      }))
      .catch(error => { $('#postError').textContent = error.message; refresh(); });
  });
})();
