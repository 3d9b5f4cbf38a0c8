/*
 * Drives "자동 입력": with the id and password saved in the LoginVault it opens the band site's
 * login in the login view and, on every finished identity page, runs FILL there. FILL follows the
 * vault's mode (for naver: the Naver button of auth.band.us, then the id and password fields of
 * nid.naver.com) and answers "login", "submitted", "check" (captcha, one-time code or another
 * check: the user finishes by hand) or "waiting". A signed-in band home ends the login. Saved values
 * enter the script only as JSON string literals and never reach a note.
 */
package kr.quaderio.mobile;

import android.webkit.WebView;

import org.json.JSONObject;

final class LoginController {
    /**
     * One function expression taking (mode, id, password); no backslashes, so the text is the same
     * in Java and in the page.
     */
    static final String FILL = """
        (mode, id, password) => {
          const shown = e => !!e && !e.disabled && e.getClientRects().length > 0 && getComputedStyle(e).visibility !== 'hidden';
          const marks = e => [e.id, e.name, e.className, e.getAttribute('autocomplete'), e.getAttribute('placeholder')].join(' ').toLowerCase();
          const checks = ['captcha', 'otp', 'one-time', 'verif', '인증', '보안문자'];
          const inputs = [...document.querySelectorAll('input')].filter(shown);
          if (location.hostname.includes('captcha') || inputs.some(e => checks.some(c => marks(e).includes(c)))) return 'check';
          const passwords = inputs.filter(e => e.type === 'password');
          const users = inputs.filter(e => ['text', 'email', 'tel'].includes(e.type));
          if (passwords.length > 1) return 'check';
          if (mode === 'naver' && location.hostname === 'auth.band.us') {
            const naver = [...document.querySelectorAll('a, button')].filter(shown).find(e => (marks(e) + ' ' + e.textContent).toLowerCase().match(/naver|네이버/));
            if (naver) { naver.click(); return 'login'; }
          }
          if (passwords.length === 1 && users.length > 0) {
            const put = (e, v) => { e.focus(); Object.getOwnPropertyDescriptor(HTMLInputElement.prototype, 'value').set.call(e, v); e.dispatchEvent(new Event('input', {bubbles: true})); e.dispatchEvent(new Event('change', {bubbles: true})); };
            put(users.find(e => e.form === passwords[0].form) || users[0], id); put(passwords[0], password);
            const form = passwords[0].form;
            const button = [...(form || document).querySelectorAll('button, input[type=submit]')].filter(shown).find(e => e.type === 'submit' || !form);
            if (button) button.click(); else if (form) form.requestSubmit(); else return 'waiting';
            return 'submitted';
          }
          return 'waiting';
        }""";
    final Session session; final LoginVault vault;
    boolean active; String note = "자동 입력: 앱에 저장한 아이디·비밀번호로 로그인합니다.";
    /**
     * The address of the last tried page and how many tries it had.
     */
    String tried = ""; int tries;

    LoginController(Session session) { this.session = session; vault = new LoginVault(session.context); }

    void open() {
        LoginVault.Credentials saved; try { saved = vault.read(); } catch (Exception e) { saved = null; }
        if (saved == null) { note("저장된 로그인 정보가 없습니다."); session.message("앱의 로그인 정보에 아이디와 비밀번호를 먼저 저장해주세요."); return; }
        active = true; tried = ""; tries = 0; note("자동 입력 중 · 로그인 화면을 여는 중입니다.");
        WebView view = session.loginView();
        // A signed-out visitor of the band home is sent on to the login.
        if (AuthPolicy.identity(view.getUrl())) page(); else view.loadUrl(AuthPolicy.homeUrl(view.getUrl()));
    }

    void cancel() { if (!active) return; active = false; note("자동 입력을 멈췄습니다."); }

    /**
     * Waits while the login view is still loading; its finished page calls again.
     */
    void page() {
        if (!active || session.loginLoading()) return;
        WebView view = session.loginView(); String url = view.getUrl();
        // The address alone can't tell a signed-in home from a signed-out one: the page is asked.
        if (AuthPolicy.home(url)) { view.evaluateJavascript(session.store.asset("band-post.js").replace("__PAYLOAD__", "{command:'inspect_session'}"), result -> {
            if (!active || !url.equals(view.getUrl())) return;
            String state = ""; try { state = new JSONObject(result).optString("state"); } catch (Exception ignored) { }
            if (state.equals("session_ready")) { active = false; note("로그인 완료 · 밴드 불러오기를 눌러주세요."); }
            else if (state.equals("login_required")) note("자동 입력 중 · 로그인 화면을 기다립니다.");
        }); return; }
        if (!AuthPolicy.identity(url)) return;
        tries = url.equals(tried) ? tries + 1 : 1; tried = url;
        if (tries > 2) { active = false; note("자동 입력을 멈췄습니다 · 아이디와 비밀번호를 확인해주세요."); return; }
        LoginVault.Credentials saved; try { saved = vault.read(); } catch (Exception e) { saved = null; }
        if (saved == null) { active = false; note("저장된 로그인 정보가 없습니다."); return; }
        String script = "(" + FILL + ")(" + JSONObject.quote(vault.mode()) + ", " + JSONObject.quote(AutofillPolicy.account(saved.id, AuthPolicy.host(url)))
                + ", " + JSONObject.quote(saved.password) + ")";
        view.evaluateJavascript(script, result -> {
            if (!active || !url.equals(view.getUrl())) return;
            String state = result == null ? "" : result.replace("\"", "");
            if (state.equals("check")) { active = false; note("보안 확인 화면입니다 · 직접 완료해주세요."); }
            else if (state.equals("login")) note("자동 입력 중 · 네이버 로그인으로 이동합니다.");
            else if (state.equals("submitted")) note("자동 입력 중 · 로그인 결과를 기다립니다.");
            else note("자동 입력 중 · 입력칸을 찾지 못했습니다. 직접 진행할 수 있습니다.");
        });
    }

    void note(String value) { note = value; MainActivity active = session.activity.get(); if (active != null) active.browserAddress(); }

    /**
     * For naver the login runs from auth.band.us to nid.naver.com, so only those https pages may
     * open their popup without a tap.
     */
    static boolean allowed(String url, String mode) {
        String host = AuthPolicy.host(url);
        return "naver".equals(mode) && (host.equals("auth.band.us") || host.equals("nid.naver.com"));
    }
}
