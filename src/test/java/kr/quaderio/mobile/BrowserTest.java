/*
 * Plays the band browser's rules by calling the WebViewClient and WebChromeClient that the app set
 * on the session's web view, because Robolectric never fires those callbacks itself. Each test
 * starts from an activity that has already passed the sign-in gate. The tests then check what the
 * clients return, along with session.browserError, the address line, the stored "lastResult" and
 * the dialogs shown. The helpers build fake requests, window messages and JS results, and idle the
 * main looper after each step so posted UI work has run before any check.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.*;
import android.net.Uri;
import android.net.http.*;
import android.os.*;
import android.webkit.*;
import android.widget.*;
import java.util.Map;
import kr.quaderio.mobile.stubs.AndroidKeyStoreStub;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** GUIDE job 3: the band browser's rules, played through the session view's own clients behind the gate. */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {
    /**
     * confirmed counts the JS confirmations that reached the receiver built by result(); every
     * result in one test shares it.
     */
    MainActivity a; Session session; WebView web; WebViewClient client; WebChromeClient chrome; int confirmed;

    @Before public void behindTheGate() {
        // Both statics outlive a test in the same JVM, so they are cleared here or an earlier
        // session and gate dialog would carry over.
        Session.instance = null; AuthGate.authDialog = null;
        ActivityController<MainActivity> desk = Robolectric.buildActivity(MainActivity.class, Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class))).setup();
        // Answering the gate's bridge as a successful sign-in page does, then idling, lets the
        // activity be rebuilt behind the gate, so the activity is read only afterwards.
        MainActivityTest.gateBridge().onAuthSuccess("member@example.com", "member", "token-1"); idle();
        // client and chrome are whatever clients the app installed on the session view, read from
        // its shadow.
        a = desk.get(); session = Session.get(a); web = session.web; client = shadowOf(web).getWebViewClient(); chrome = shadowOf(web).getWebChromeClient();
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    void click(String label) { MainActivityTest.click(a, label); }
    void press(String label) { MainActivityTest.find(a.bandWindow.dialog.getWindow().getDecorView(), TextView.class, label).performClick(); idle(); }
    /**
     * The shadow view only records loadUrl, so the page-start and page-finish callbacks are played
     * by hand to make the app see a complete load.
     */
    static void load(WebView view, String url) { view.loadUrl(url); WebViewClient c = shadowOf(view).getWebViewClient(); c.onPageStarted(view, url, null); c.onPageFinished(view, url); idle(); }
    /**
     * Every fake request claims a user gesture and no redirect; only the URL, the method and the
     * main-frame flag vary.
     */
    static WebResourceRequest request(String url, String method, boolean main) { return new WebResourceRequest() {
        public Uri getUrl() { return Uri.parse(url); } public boolean isForMainFrame() { return main; } public boolean isRedirect() { return false; }
        public boolean hasGesture() { return true; } public String getMethod() { return method; } public Map<String, String> getRequestHeaders() { return Map.of(); } }; }
    /**
     * True means the client took the navigation over, either refusing it or loading something
     * itself; false lets the view load it.
     */
    static boolean go(WebView view, String url, String method, boolean main) { return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request(url, method, main)); }
    /**
     * onCreateWindow expects a message whose obj is a WebViewTransport, and the popup is read back
     * from that transport.
     */
    Message window() { return new Handler(Looper.getMainLooper()).obtainMessage(0, web.new WebViewTransport()); }
    boolean says(String start) { return session.browserError.startsWith(start); }
    String loaded(WebView view) { return shadowOf(view).getLastLoadedUrl(); }
    /** confirm() reaches the receiver; Robolectric's cancel() only marks the result. */
    JsPromptResult result() { return new JsPromptResult(r -> confirmed++); }
    static boolean cancelled(JsResult r) { return shadowOf(r).wasCancelled(); }
    AlertDialog shown() { return ShadowAlertDialog.getLatestAlertDialog(); }
    void answer(int button) { shown().getButton(button).performClick(); idle(); }
    /**
     * The app records its latest diagnostic under "lastResult" in the store's data.
     */
    JSONObject last() throws Exception { return session.store.data.getJSONObject("lastResult"); }

    @Test public void mainViewKeepsHttpsUpgradesOfficialHttpAndRefusesTheRest() {
        click("밴드창"); load(web, "https://www.band.us/");
        assertFalse(go(web, "https://www.band.us/band/1", "GET", true));
        // A sub-frame about:blank passes, while the same URL in the main frame is refused below.
        assertFalse(go(web, "about:blank", "GET", false));
        // Each row holds a URL, a method and the expected start of the error. An https URL with an
        // explicit port gets the about:blank message, and an http POST gets its own message. Plain
        // http to another host, or to a non-default port, gets the official-login message.
        String[][] refused = {{"about:blank", "GET", "이 연결 형식"}, {"https://band.us:8443/", "GET", "이 연결 형식"},
            {"http://band.us/login", "POST", "본문이 있는"}, {"http://example.com/", "GET", "공식 로그인"}, {"http://band.us:8080/", "GET", "공식 로그인"}};
        // The error is reset before each row so the prefix check sees only that row's message.
        for (String[] target : refused) { session.browserError = ""; assertTrue(go(web, target[0], target[1], true)); assertTrue(target[0], says(target[2])); }
        // No refusal loaded anything, and the address line ends with the latest error after a
        // newline.
        assertEquals("https://www.band.us/", loaded(web)); assertTrue(a.address.getText().toString().endsWith("\n" + session.browserError));
        assertTrue(go(web, "http://band.us/band/1?x=2#f", "GET", true)); assertEquals("https://band.us/band/1?x=2#f", loaded(web)); assertEquals("", session.browserError);
        assertTrue(go(web, "http://band.us/frame", "GET", false)); assertEquals("", session.browserError);
        // While the view's current URL is on another host, the same http upgrade is refused.
        web.loadUrl("https://example.com/");
        assertTrue(go(web, "http://band.us/", "GET", true)); assertTrue(says("공식 로그인"));
        web.loadUrl("https://www.band.us/");
        // With no page finishing in between, the upgrades for /0 to /4 go through and the sixth,
        // /5, is refused as a loop, which is why /4 stays the last loaded URL.
        for (int i = 0; i < 6; i++) go(web, "http://band.us/" + i, "GET", true);
        assertTrue(says("HTTP와 HTTPS 사이의 반복")); assertEquals("https://band.us/4", loaded(web));
    }

    @Test public void popupsOpenOnlyFromAShownLoginPageOnATapOrAutoLoginAndCloseBack() throws Exception {
        click("밴드창"); load(web, "https://www.band.us/");
        // A tap on a page that is not a login page opens no popup and sets an error.
        assertFalse(chrome.onCreateWindow(web, false, true, window())); assertTrue(says("새 창을 열지 못했습니다"));
        load(web, "https://nid.naver.com/nidlogin.login");
        // On the login page, a popup without a gesture is refused while no auto input runs.
        assertFalse(chrome.onCreateWindow(web, false, false, window()));
        // On the run tab the page is not shown, so even a tap is refused.
        click("실행"); assertFalse(chrome.onCreateWindow(web, false, true, window()));
        click("밴드창"); Message opened = window(); WebView.WebViewTransport transport = (WebView.WebViewTransport) opened.obj;
        // Attaching the popup is posted, hence the idle before session.browser.popup is read.
        assertTrue(chrome.onCreateWindow(web, false, true, opened)); idle();
        WebView popup = session.browser.popup;
        // The popup is handed back through the message's transport and is hosted in the band
        // window.
        assertSame(popup, transport.getWebView()); assertSame(a.bandWindow.host, popup.getParent());
        // A second popup is refused while one is open.
        assertFalse(chrome.onCreateWindow(web, false, true, window()));
        // Inside the popup, http on the login host is upgraded to https, and another host gets the
        // auth-window message.
        assertTrue(go(popup, "http://nid.naver.com/next", "GET", true)); assertEquals("https://nid.naver.com/next", loaded(popup));
        assertTrue(go(popup, "https://example.com/", "GET", true)); assertTrue(says("인증 창에서 공식"));
        // Closing the popup through its own chrome client clears the session's popup and puts the
        // main view into the band window host.
        shadowOf(popup).getWebChromeClient().onCloseWindow(popup); idle();
        assertNull(session.browser.popup); assertSame(a.bandWindow.host, web.getParent());

        // LoginVault needs the keystore stub installed before it saves.
        AndroidKeyStoreStub.install(); new LoginVault(a).save("kim@naver.com", "pw", "naver");
        press("자동 입력");
        // While auto input runs, a popup opens without any gesture.
        assertTrue(chrome.onCreateWindow(web, false, false, window())); idle();
        popup = session.browser.popup; load(popup, "https://www.band.us/band/5/post?token=x");
        shadowOf(popup).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"state\":\"session_ready\"}"); idle();
        assertEquals("https://www.band.us/band/5/post", loaded(web)); assertNull(session.browser.popup);
    }

    @Test public void pageDialogsGetOneAnswerAndAreRefusedOrPauseTheRunWhenHidden() throws Exception {
        click("밴드창"); String page = "https://www.band.us/band/11";
        // All five results share the confirmed counter, so its value shows which dialogs
        // confirmed.
        JsPromptResult alert = result(), confirm = result(), prompt = result(), left = result(), hidden = result();
        chrome.onJsAlert(web, page, "저장했습니다", alert);
        // The dialog title starts with the page's host.
        assertEquals("www.band.us · 확인", shadowOf(shown()).getTitle().toString());
        answer(AlertDialog.BUTTON_POSITIVE);
        // The positive button confirms through the receiver, and the answered dialog leaves the
        // session's list.
        assertEquals(1, confirmed); assertFalse(cancelled(alert)); assertTrue(session.browser.dialogs.isEmpty());
        // A negative answer cancels, which only marks the result, so confirmed stays at 1.
        chrome.onJsConfirm(web, page, "삭제할까요?", confirm); answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(cancelled(confirm)); assertEquals(1, confirmed);
        chrome.onJsPrompt(web, page, "이름?", null, prompt);
        // The prompt's input is the EditText in the shown dialog whose text is empty.
        MainActivityTest.find(shown().getWindow().getDecorView(), EditText.class, "").setText("홍길동"); answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals("홍길동", prompt.getStringResult()); assertFalse(cancelled(prompt));
        // dismissDialogs cancels a dialog that is still waiting for an answer.
        chrome.onJsConfirm(web, page, "나갈까요?", left); session.browser.dismissDialogs(); idle();
        assertTrue(cancelled(left)); assertTrue(session.browser.dialogs.isEmpty());

        // With the page hidden on the run tab and no run started, an alert is cancelled at once,
        // so confirmed stays at 2, and the error asks the user to open the band window.
        click("실행"); chrome.onJsAlert(web, page, "안내", hidden);
        assertTrue(cancelled(hidden)); assertEquals(2, confirmed);
        assertTrue(says("밴드창을 열어"));
        // One saved post and one checked band are what 시작 needs to start a run.
        a.library.save("p1", "글", new JSONArray()); Store.put(a.store.data, "bands", new JSONArray("[{id:'11',name:'A',checked:true}]"));
        click("시작"); chrome.onJsAlert(web, page, "가입 승인 대기 · 주문 12345", result()); idle();
        // During a run, a hidden alert leaves the engine in state background_alert, and the stored
        // reason carries the message with 12345 masked as [숨김].
        assertEquals("background_alert", session.engine.lastState); assertTrue(last().getString("reason").endsWith(" 밴드 안내 · 가입 승인 대기 · 주문 [숨김]"));
    }

    @Test public void loadAndTlsErrorsReachTheAddressLineAndTheDiagnostic() throws Exception {
        String login = "https://nid.naver.com/nidlogin.login";
        // 크게 보기 opens the band window, whose 진단 button is pressed later.
        click("밴드창"); load(web, login); click("크게 보기");
        client.onPageStarted(web, login, null);
        // A main-frame load error clears loading, records code webview_-6 and puts its message at
        // the end of the address line.
        client.onReceivedError(web, request(login, "GET", true), new WebResourceError() { public int getErrorCode() { return -6; } public CharSequence getDescription() { return ""; } }); idle();
        assertFalse(session.loading); assertEquals("webview_-6", last().getString("code"));
        assertTrue(says("페이지 연결 오류 (-6)")); assertTrue(a.address.getText().toString().endsWith("\n" + session.browserError));
        // A 404 for a sub-resource on another host leaves the page error in place, yet it still
        // reaches the diagnostic.
        client.onReceivedHttpError(web, request("https://ssl.pstatic.net/a.png", "GET", false), new WebResourceResponse("image/png", null, 404, "Not Found", Map.of(), null));
        assertTrue(says("페이지 연결 오류 (-6)"));
        // This navigation is refused, and its password query must not show up in the diagnostic.
        go(web, "http://example.com/?pw=secret", "GET", true);
        boolean[] handled = new boolean[2];
        client.onReceivedSslError(web, new SslErrorHandler() { public void cancel() { handled[0] = true; } public void proceed() { handled[1] = true; } },
                new SslError(SslError.SSL_EXPIRED, new SslCertificate("a", "b", "c", "d"), login)); idle();
        // The TLS error is cancelled rather than proceeded, and its code is tls_ followed by the
        // SslError primary error, here SSL_EXPIRED.
        assertTrue(handled[0]); assertFalse(handled[1]); assertEquals("tls_1", last().getString("code"));
        press("진단");
        String text = RunTest.texts(shown().getWindow().getDecorView(), "로그인 입력 진단").get(0).getText().toString();
        // The diagnostic names the host, the TLS error (which replaced the -6 message), the 404
        // sub-resource and the refused navigation with its query dropped.
        for (String line : new String[] {"현재 호스트: nid.naver.com", "페이지 연결 오류: 보안 연결 인증서", "내부 화면 응답: HTTP 404 · ssl.pstatic.net", "최근 차단: BAND 창 · 전체 화면 · GET · http://example.com"}) assertTrue(line, text.contains(line));
        assertFalse(text.contains("secret"));
        answer(AlertDialog.BUTTON_NEUTRAL);
        // The neutral button copies exactly the diagnostic text to the clipboard.
        assertEquals(text, a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
        // A new page start clears the browser error.
        client.onPageStarted(web, login, null); assertEquals("", session.browserError);
    }
}
