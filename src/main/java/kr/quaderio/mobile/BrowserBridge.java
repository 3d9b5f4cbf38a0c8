/*
 * Connects the app's WebViews, which are the main login view and at most one popup, to the shared
 * Session. The WebViewClient and WebChromeClient built here record page loads, send navigations
 * through WebNavigation, turn TLS, connection and HTTP failures into reports or engine pauses, and
 * answer JavaScript dialogs. Pages can open popups, which are created as BandWebView and tracked
 * by popupEpoch so that callbacks from a closed or reloaded popup are ignored. Each popup is
 * polled with a script until its session is ready; the main view then loads the return URL and the
 * popup is torn down. A view's events reach this bridge only after install has been called on it.
 */
package kr.quaderio.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JsPromptResult;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

final class BrowserBridge {
    final Session session; final WebNavigation navigation = new WebNavigation();
    /**
     * Holds every JavaScript dialog currently on screen so dismissDialogs can close them all; each
     * entry removes itself when dismissed.
     */
    WebView popup; Dialog popupDialog; TextView popupTitle; final ArrayList<AlertDialog> dialogs = new ArrayList<>();
    /**
     * popupEpoch is bumped on every popup open, page start and close, and async checks give up
     * once it no longer matches their captured value; lastTouchAt uses elapsedRealtime, so 0 means
     * no touch yet.
     */
    long popupEpoch, lastTouchAt; int touchCount, pageCompletions; boolean popupLoading, lastTouchHandled;
    String popupOrigin = "", touchHost = "", lastFrameIssue = "";
    BrowserBridge(Session session) { this.session = session; }
    /**
     * Only touches on the login view are counted; a touch on the popup returns early and leaves
     * every counter unchanged.
     */
    void recordTouch(WebView view, boolean handled) {
        if (view != session.loginView()) return;
        lastTouchAt = SystemClock.elapsedRealtime(); touchCount++; lastTouchHandled = handled;
        touchHost = AuthPolicy.host(view.getUrl());
    }
    /**
     * Built only from counters, hosts, view size, scale and stored error strings, so no input
     * values enter it; the touch age is whole seconds, e.g. a touch 2500 ms ago shows as 2.
     */
    String diagnostic() {
        WebView view = session.loginView();
        return "BAND DESK " + FailureReport.VERSION + " · 로그인 입력 진단\n현재 호스트: " + AuthPolicy.host(view.getUrl())
                + "\n공식 창 표시: " + visible() + " / 창 포커스: " + view.hasWindowFocus()
                + "\n화면 크기: " + view.getWidth() + "×" + view.getHeight()
                + " / 배율: " + view.getScaleX() + "×" + view.getScaleY()
                + "\n터치 전달: " + touchCount + "회 / 최근 수신: " + lastTouchHandled
                + "\n최근 터치: " + (lastTouchAt == 0 ? "없음" : ((SystemClock.elapsedRealtime() - lastTouchAt) / 1000) + "초 전")
                + " / " + touchHost + "\n페이지 완료: " + pageCompletions + "회 / 불러오는 중: " + session.loginLoading()
                + "\n페이지 연결 오류: " + (session.browserError.isEmpty() ? "감지 없음" : session.browserError)
                + "\n내부 화면 응답: " + (lastFrameIssue.isEmpty() ? "오류 감지 없음" : lastFrameIssue)
                + "\n" + navigation.diagnostic()
                + "\n\n터치 수신은 버튼 처리·인증 성공을 의미하지 않습니다. 아이디·비밀번호·인증 답안은 수집하지 않습니다.";
    }
    /**
     * The popup flag is captured by both clients and decides which branches every callback below
     * takes.
     */
    void install(WebView view, boolean popup) { view.setWebViewClient(client(popup)); view.setWebChromeClient(chrome(popup)); }
    /**
     * With no engine actively running, the failure is raised as a session issue; otherwise the
     * engine records the state and pauses, so a running job stops instead of continuing on a
     * broken page.
     */
    void fault(String state, String message) {
        report(message);
        if (session.engine == null || !session.engine.active || session.engine.paused) session.issue("밴드 화면 연결", state, message);
        else { session.engine.lastState = state; session.engine.pause(message); }
    }
    /**
     * Refreshes the address display only if an activity is still attached.
     */
    void report(String message) { session.browserError = message; MainActivity active = session.activity.get(); if (active != null) active.browserAddress(); }
    /**
     * True only while the activity is in the foreground, not finishing or destroyed, and tab 3, a
     * visible fold or a showing band window is presenting the browser.
     */
    boolean visible() { MainActivity active = session.activity.get(); return active != null && active.foreground && (active.tab == 3 || active.fold != null && active.fold.visible() || active.bandWindow != null && active.bandWindow.showing()) && !active.isFinishing() && !active.isDestroyed(); }
    WebViewClient client(boolean popup) { return new WebViewClient() {
        @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
            // A page start with a non-empty host clears the previous error.
            if (!AuthPolicy.host(url).isEmpty()) session.browserError = "";
            // Bumping the epoch here invalidates any checkPopup poll that is still pending for the
            // previous popup page.
            if (popup) { popupLoading = true; popupEpoch++; }
            if (popup && popupTitle != null) popupTitle.setText("새 창 · " + (AuthPolicy.host(url).isEmpty() ? "주소 확인 중" : AuthPolicy.host(url)));
            // Only identity URLs enable multiple windows on the main view, so only those pages can
            // reach onCreateWindow; a running engine pauses so the user finishes login by hand.
            if (!popup) { view.getSettings().setSupportMultipleWindows(AuthPolicy.identity(url)); session.loading = true; session.browserError = ""; if (AuthPolicy.identity(url) && session.engine != null && session.engine.active && !session.engine.paused) session.engine.pause("공식 로그인·보안 인증을 직접 완료해주세요"); }
            MainActivity active = session.activity.get(); if (active != null) active.browserAddress();
        }
        // The observer is injected both here and in onPageFinished, and only for the main view.
        @Override public void onPageCommitVisible(WebView view, String url) { if (!popup) session.injectObserver(); }
        @Override public void onPageFinished(WebView view, String url) {
            pageCompletions++;
            // Cookies are flushed after every completed load so that login state reaches storage.
            CookieManager.getInstance().flush();
            // Each finished band page in the popup starts a fresh session check at attempt 0 with
            // the current epoch.
            if (popup) { popupLoading = false; if (session.login != null) session.login.page(); if (AuthPolicy.band(url)) checkPopup(view, popupEpoch, 0); }
            if (!popup) { session.loading = false; session.injectObserver(); if (session.login != null) session.login.page(); MainActivity active = session.activity.get(); if (active != null) active.browserAddress(); }
        }
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // A popup that has no URL or still shows about:blank is routed as if it were at its
            // opener's origin.
            String currentUrl = view.getUrl(); if (popup && (currentUrl == null || "about:blank".equals(currentUrl))) currentUrl = popupOrigin;
            // WebNavigation decides whether the request is taken over; the sink lets it load a URL
            // in this same view or report a message.
            return navigation.route(currentUrl, request.getUrl().toString(), request.getMethod(), request.isForMainFrame(), popup, SystemClock.elapsedRealtime(), new WebNavigation.Sink() {
                // A RuntimeException from loadUrl becomes a report instead of propagating out of
                // the callback.
                @Override public void loadSecure(String url) { try { view.loadUrl(url); } catch (RuntimeException ignored) { report("HTTPS 로그인 이동을 시작하지 못했습니다. 현재 창의 진단을 확인해주세요."); } }
                @Override public void message(String text) { report(text); }
            });
        }
        // The certificate error is always cancelled, never proceeded; any login in progress is
        // cancelled, and the state code carries the primary error number.
        @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, android.net.http.SslError error) { handler.cancel(); if (session.login != null) session.login.cancel(); fault("tls_" + error.getPrimaryError(), "보안 연결 인증서 오류 · 네트워크와 휴대폰 날짜를 확인해주세요."); }
        // Subresource errors on identity pages only update lastFrameIssue for the diagnostic; only
        // main-frame errors fault, and for the main view they also clear the loading flag.
        @Override public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) { if (AuthPolicy.identity(view.getUrl())) lastFrameIssue = "연결 " + error.getErrorCode() + " · " + AuthPolicy.host(request.getUrl().toString()); if (request.isForMainFrame()) { if (!popup) session.loading = false; fault("webview_" + error.getErrorCode(), "페이지 연결 오류 (" + error.getErrorCode() + ") · 연결 상태 확인 후 새로고침해주세요."); } }
        // Same split as above, e.g. a failing image sets lastFrameIssue while a 503 main document
        // faults with state http_503.
        @Override public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) { if (AuthPolicy.identity(view.getUrl())) lastFrameIssue = "HTTP " + response.getStatusCode() + " · " + AuthPolicy.host(request.getUrl().toString()); if (request.isForMainFrame()) fault("http_" + response.getStatusCode(), "현재 페이지 응답 오류 (HTTP " + response.getStatusCode() + ") · 잠시 후 다시 시도해주세요."); }
        @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // Returning true marks the renderer crash as handled; a dead popup is just closed.
            if (popup) { closePopup(); report("인증 새 창이 종료되었습니다. 로그인 화면에서 다시 열어주세요."); return true; }
            // For the main view the engine is stopped, the view is detached and destroyed, and the
            // static instance is cleared so that a new session has to be built.
            if (session.engine != null) session.engine.stop(true); session.detachWeb(); view.destroy(); Session.instance = null;
            session.message("휴대폰에서 밴드 화면을 종료했습니다. 앱을 닫고 다시 열어주세요. 이전 미확인 글은 자동 재전송하지 않습니다.");
            return true; }
    }; }
    WebChromeClient chrome(boolean popup) { return new WebChromeClient() {
        // Every console message is marked handled, and only error-level ones on identity pages are
        // reported.
        @Override public boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) { String target = popup && BrowserBridge.this.popup != null ? BrowserBridge.this.popup.getUrl() : session.web.getUrl(); if (consoleMessage.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR && AuthPolicy.identity(target)) report("공식 페이지 스크립트 오류 감지 · 새로고침 후 다시 확인해주세요."); return true; }
        @Override public boolean onJsAlert(WebView view, String url, String message, android.webkit.JsResult result) { return dialog(url, message, result, false, null); }
        @Override public boolean onJsConfirm(WebView view, String url, String message, android.webkit.JsResult result) { return dialog(url, message, result, true, null); }
        // A null default becomes "" because a non-null default is what makes dialog show a text
        // field.
        @Override public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) { return dialog(url, message, result, true, defaultValue == null ? "" : defaultValue); }
        @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean gesture, android.os.Message resultMsg) { return openPopup(view, gesture, resultMsg); }
        // A band page that closes itself gets one last session check; any other close tears the
        // popup down.
        @Override public void onCloseWindow(WebView window) { if (window == BrowserBridge.this.popup) { if (AuthPolicy.band(window.getUrl())) checkPopup(window, popupEpoch, 0); else closePopup(); } }
        @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            // An active engine may supply the files itself; otherwise only the main view, on a
            // band origin with a foreground activity, opens the picker.
            if (!popup && session.engine != null && session.engine.provideFiles(params, callback)) return true;
            MainActivity active = session.activity.get();
            // Every refused case answers null so the page's chooser is not left waiting.
            if (popup || active == null || !active.foreground || !session.isBandOrigin()) { callback.onReceiveValue(null); return true; }
            active.chooseWebFiles(callback, params);
            return true;
    } }; }
    /**
     * A null defaultValue means alert or confirm, and a non-null one means prompt; every path
     * either answers result here or shows a dialog that will answer it.
     */
    boolean dialog(String url, String message, android.webkit.JsResult result, boolean cancelable, String defaultValue) {
        // An item notice ends the engine's job with its observed receipt instead of showing a
        // dialog.
        if (defaultValue == null && session.engine != null && session.engine.isItemNotice(url, message)) { result.cancel(); session.engine.lastState = "item_notice"; session.engine.finish(session.engine.observedReceipt, message); return true; }
        MainActivity active = session.activity.get();
        // When the browser is not visible the dialog is cancelled at once; a running engine pauses
        // with a state naming the kind, e.g. a confirm gives background_confirmation, and alerts
        // and confirms may append page text through noticeDetail.
        if (!visible() || active == null) { result.cancel(); if (session.engine != null && session.engine.active) { session.engine.lastState = defaultValue == null ? (cancelable ? "background_confirmation" : "background_alert") : "background_input"; String visibleMessage = defaultValue == null ? (cancelable ? "밴드가 확인 또는 취소를 요청했습니다. 등록창을 열어 게시 상태를 확인해 주세요." : "밴드창이 보이지 않을 때 안내 메시지가 열렸습니다. 등록창을 열어 밴드 상태를 확인해 주세요.") : "밴드가 직접 입력을 요청했습니다. 등록창을 열어 확인해 주세요."; if (defaultValue == null) visibleMessage = noticeDetail(url, message, visibleMessage); session.engine.pause(visibleMessage); } report("밴드창을 열어 공식 페이지의 메시지를 확인해주세요."); return true; }
        AlertDialog.Builder builder = new AlertDialog.Builder(active).setTitle(AuthPolicy.host(url) + " · 확인").setMessage(message);
        final EditText input = defaultValue == null ? null : new EditText(active);
        // The prompt field is kept out of saved state and autofill.
        if (input != null) { input.setText(defaultValue); input.setSaveEnabled(false); input.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO); builder.setView(input); }
        // The page must receive exactly one answer, whichever way the dialog closes.
        final boolean[] answered = new boolean[1]; Runnable fallback = () -> { if (!answered[0]) { answered[0] = true; result.cancel(); } };
        // Prompts confirm with the typed text, and the cast holds because only onJsPrompt passes a
        // non-null default.
        builder.setPositiveButton("확인", (dialogInterface, which) -> { if (answered[0]) return; answered[0] = true; if (input != null) ((JsPromptResult) result).confirm(input.getText().toString()); else result.confirm(); });
        if (cancelable) builder.setNegativeButton("취소", (dialogInterface, which) -> fallback.run()); builder.setOnCancelListener(dialogInterface -> fallback.run());
        // Dismiss also fires after a button press; fallback then finds answered already set and
        // only the list entry is removed.
        AlertDialog alert = builder.create(); dialogs.add(alert); alert.setOnDismissListener(dialogInterface -> { fallback.run(); dialogs.remove(alert); });
        // FLAG_SECURE keeps the dialog out of screenshots and the recents view.
        alert.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); alert.show(); return true; }
    /**
     * Refused unless AuthPolicy.popup accepts the gesture or allowed login step, the visibility
     * and whether a popup already exists, and the message carries a WebViewTransport; on refusal
     * the page gets false.
     */
    boolean openPopup(WebView opener, boolean gesture, android.os.Message resultMsg) {
        if (!AuthPolicy.popup(opener.getUrl(), gesture || session.login.active && LoginController.allowed(opener.getUrl(), session.login.vault.mode()), visible(), popup != null) || !(resultMsg.obj instanceof WebView.WebViewTransport)) { report("새 창을 열지 못했습니다. 공식 화면의 버튼을 직접 눌러주세요."); return false; }
        MainActivity active = session.activity.get(); if (active == null) return false; if (session.engine.active && !session.engine.paused) session.engine.pause("공식 로그인 새 창 확인 중");
        // The popup copies the opener's user agent and gets popup clients, and the epoch is bumped
        // before it loads anything.
        popupLoading = true; popupEpoch++; popupOrigin = "https://" + AuthPolicy.host(opener.getUrl()) + "/"; popup = new BandWebView(active, session); session.configure(popup, opener.getSettings().getUserAgentString()); install(popup, true); popupDialog = null; popupTitle = null; session.openBandWindow();
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(popup); resultMsg.sendToTarget(); return true; }
    // Polls the popup every 500 ms (at most 30 retries) until the band session is ready, then returns to the main window.
    void checkPopup(WebView window, long epoch, int attempt) { if (popup != window || epoch != popupEpoch || !AuthPolicy.band(window.getUrl()) || popupLoading || attempt > 30) return; String url = window.getUrl(); window.evaluateJavascript(session.store.asset("band-post.js").replace("__PAYLOAD__", "{command:'inspect_session'}"), result -> { if (popup != window || epoch != popupEpoch || popupLoading || !url.equals(window.getUrl())) return; String state = ""; try { state = new org.json.JSONObject(result).optString("state"); } catch (Exception ignored) { } if ("session_ready".equals(state)) { String safe = AuthPolicy.bandReturn(url); if (safe.isEmpty()) return; CookieManager.getInstance().flush(); session.loading = true; session.web.loadUrl(safe); closePopup(); session.login.note("인증 완료 · 같은 로그인 상태로 밴드창을 연결합니다."); } else if (!"login_required".equals(state)) new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> checkPopup(window, epoch, attempt + 1), 500); }); }
    /**
     * The epoch is bumped first so pending polls and script callbacks for the old popup return
     * without acting; the view is removed from its parent before it is destroyed.
     */
    void closePopup() { popupEpoch++; popupLoading = false; popupOrigin = ""; WebView window = popup; Dialog dialog = popupDialog; popup = null; popupDialog = null; popupTitle = null; if (dialog != null) dialog.dismiss(); if (window != null) { window.stopLoading(); if (window.getParent() instanceof android.view.ViewGroup) ((android.view.ViewGroup) window.getParent()).removeView(window); window.destroy(); } if (session.login != null) session.login.page(); MainActivity active = session.activity.get(); if (active != null) { if (active.bandWindow != null && active.bandWindow.showing()) active.bandWindow.showActive(); active.browserAddress(); } }
    /**
     * Iterates over a copy because each dismiss removes its dialog from the list.
     */
    void dismissDialogs() { for (AlertDialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); }
    /**
     * Returns fallback unchanged unless the owner URL is a band URL whose path starts with /band/.
     */
    static String noticeDetail(String ownerUrl, String message, String fallback) {
        if (ownerUrl == null || message == null || !AuthPolicy.band(ownerUrl)) return fallback;
        String path = Uri.parse(ownerUrl).getPath();
        if (path == null || !path.startsWith("/band/")) return fallback;
        String text = message.trim();
        // Messages that may mention credentials or codes are never echoed.
        if (text.isEmpty() || text.length() > 1024 || text.matches("(?isu).*(?:password|passwd|token|cookie|otp|pin code|verification code|authorization|비밀번호|인증번호|인증코드|인증 코드|확인 코드|보안 코드).*")) return fallback;
        // Runs of four or more digits, each optionally followed by a space, dot or hyphen, and
        // word runs of 22 or more characters are masked, e.g. "order 12345" becomes "order [숨김]".
        String safe = FailureReport.clean(text, 160).replaceAll("(?:[0-9][ .-]?){4,}|[A-Za-z0-9_=-]{22,}", "[숨김]");
        return fallback + " 밴드 안내 · " + safe;
    }
}
