/*
 * Runs auto input in the band window by playing the login pages: the test fires onPageFinished and
 * answers the page scripts' callbacks, then checks which script the controller evaluated and
 * whether session.login stays active. The flow goes from band home to the band login page, then
 * the login host's page, then band home again. The tests show it stopping on session_ready, a TLS
 * error, a closed window, a missing saved login, a "check" answer or a second try of one page.
 * LoginController.allowed is tested on its own.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import kr.quaderio.mobile.stubs.AndroidKeyStoreStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** GUIDE job 4: "자동 입력" in the band window, the test playing the login pages. */
@RunWith(RobolectricTestRunner.class)
public class LoginControllerTest {
    MainActivity desk; Session session; WebView web;

    @Before public void behindTheGate() throws Exception {
        // The statics are cleared so no earlier session leaks in, and LoginVault needs the
        // keystore stub.
        Session.instance = null; AuthGate.authDialog = null; AndroidKeyStoreStub.install();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // The gate page is the first child of the auth dialog's content, and its BandAuth
        // interface is called as a successful sign-in page would call it.
        WebView gate = (WebView) ((ViewGroup) AuthGate.authDialog.findViewById(android.R.id.content)).getChildAt(0);
        ((AuthGate.Bridge) shadowOf(gate).getJavascriptInterface("BandAuth")).onAuthSuccess("member@example.com", "member", "token-1");
        idle();
        // The activity is read after idling because sign-in replaces it.
        desk = controller.get(); session = desk.session; web = session.web;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Only the finish callback is played, since that is what moves auto input on to its next step.
     */
    void finish(WebView view, String url) { view.loadUrl(url); shadowOf(view).getWebViewClient().onPageFinished(view, url); idle(); }

    /**
     * The button lives in the band window dialog, so that window must be open first.
     */
    void autoInput() { LoginVaultTest.click(desk.bandWindow.dialog.getWindow().getDecorView(), "자동 입력"); idle(); }

    @Test public void autoInputFillsEachLoginPageUntilBandHomeAndStopsOnTlsErrorOrClose() throws Exception {
        // The password holds a double quote to show it reaches the fill script escaped.
        new LoginVault(desk).save("kim@naver.com", "pw\"1", "naver");
        desk.openBandWindow(); idle();
        autoInput();
        assertTrue(session.login.active);
        assertEquals("https://www.band.us/", shadowOf(web).getLastLoadedUrl());
        finish(web, "https://www.band.us/");
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{command:'inspect_session'}"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"state\":\"login_required\"}");
        assertTrue(session.login.active);
        finish(web, "https://auth.band.us/login_page");
        // On the band login page, the fill script gets the mode, the full id and the password as
        // JS string literals, with the quote escaped as \".
        assertEquals("(" + LoginController.FILL + ")(\"naver\", \"kim@naver.com\", \"pw\\\"1\")", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"login\"");
        finish(web, "https://nid.naver.com/nidlogin.login");
        // On the login host's page, the id is cut to the part before @.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(")(\"naver\", \"kim\", \"pw\\\"1\")"));
        finish(web, "https://www.band.us/");
        assertTrue(session.login.active);
        // On band home, the session_ready answer ends the run with a completion note.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"state\":\"session_ready\"}");
        assertFalse(session.login.active);
        assertTrue(session.login.note.startsWith("로그인 완료"));

        autoInput();
        // A TLS error during auto input stops it with a note.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler(),
                new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://nid.naver.com/"));
        idle();
        assertFalse(session.login.active);
        assertEquals("자동 입력을 멈췄습니다.", session.login.note);

        autoInput();
        assertTrue(session.login.active);
        // Closing the band window also stops it.
        LoginVaultTest.click(desk.bandWindow.dialog.getWindow().getDecorView(), "닫기"); idle();
        assertFalse(session.login.active);
    }

    @Test public void stopsOnACheckAfterTwoTriesOfOnePageAndWithoutAPassword() throws Exception {
        desk.openBandWindow(); idle();
        autoInput();
        // With no saved login, auto input stops at once.
        assertFalse(session.login.active);
        assertEquals("저장된 로그인 정보가 없습니다.", session.login.note);

        new LoginVault(desk).save("kim@naver.com", "pw", "naver");
        finish(web, "https://nid.naver.com/nidlogin.login");
        autoInput();
        // A "check" answer from the fill script stops the run and asks the user to finish by hand.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"check\"");
        assertFalse(session.login.active);
        assertTrue(session.login.note.contains("직접 완료"));

        autoInput();
        finish(web, "https://nid.naver.com/nidlogin.login");
        assertTrue(session.login.active);
        // Finishing the same login page a second time stops the run and asks the user to check the
        // id and password.
        finish(web, "https://nid.naver.com/nidlogin.login");
        assertFalse(session.login.active);
        assertTrue(session.login.note.contains("아이디와 비밀번호를 확인"));
    }

    @Test public void onlyHttpsLoginPagesOfTheModeMayOpenTheirPopup() {
        assertTrue(LoginController.allowed("https://auth.band.us/login_page", "naver"));
        assertTrue(LoginController.allowed("https://nid.naver.com/nidlogin.login", "naver"));
        // The same page over http is refused, as are band home, another naver.com host and an
        // empty mode.
        assertFalse(LoginController.allowed("http://nid.naver.com/nidlogin.login", "naver"));
        assertFalse(LoginController.allowed("https://www.band.us/", "naver"));
        assertFalse(LoginController.allowed("https://captcha.naver.com/", "naver"));
        assertFalse(LoginController.allowed("https://auth.band.us/login_page", ""));
    }
}
