// Renders the article the app inserts (var article = the feed item, var application = app values) and tells
// the app when the page is ready. Links use the app's signals: mln://local/open?type=image|video|audio&index=N.
function renderArticle(root, article, application, stream) {
  var sizes = ['14px', '16px', '18px', '21px', '24px'];
  var index = application && application.currentFontIndex != null ? application.currentFontIndex : 1;
  document.body.style.fontSize = sizes[Math.max(0, Math.min(index, sizes.length - 1))];
  function text(s) {
    var d = document.createElement('div');
    d.textContent = s == null ? '' : String(s);
    return d.innerHTML;
  }
  var html = '<h1>' + text(article.title) + '</h1>';
  html += '<div class="byline">' + text(article.author) + (article.pubDate ? ' &middot; ' + text(article.pubDate) : '') + '</div>';
  var counts = {image: 0, video: 0, audio: 0};
  var shownImage = false;
  (article.media || []).forEach(function (item) {
    var entry = item && item[0];
    if (!entry) return;
    var kind = entry.medium || String(entry.type || '').split('/')[0];
    if (!(kind in counts)) return;
    var n = counts[kind]++;
    var link = 'mln://local/open?type=' + kind + '&index=' + n;
    if (kind === 'image' && !shownImage) {
      shownImage = true;
      html += '<figure><a href="' + link + '"><img src="' + text(entry.url) + '" alt=""></a>'
        + '<figcaption>' + text(entry.title) + (entry.credit ? ' &mdash; ' + text(entry.credit) : '') + '</figcaption></figure>';
    } else if (kind !== 'image') {
      html += '<a class="media-link" href="' + link + '">' + (kind === 'video' ? 'Watch: ' : 'Listen: ') + text(entry.title) + '</a>';
    }
  });
  html += article.content || '';
  root.className = article.style || 'normal';
  root.innerHTML = html;
  if (application && application.supportsReadySignal === 'true') {
    setTimeout(function () { window.location = 'mln://local/event?type=ready'; }, 0);
  }
}
