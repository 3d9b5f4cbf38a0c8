/*
 * Keeps the main activity behind a login stored in private shared preferences and shows the
 * bundled auth page in a full-screen WebView dialog. The page calls back through Bridge, exposed
 * to JavaScript, which writes or clears the id, role and token. RunClose then dismisses the dialog
 * on the UI thread and, after login or logout, recreates the activity. Only one dialog is tracked,
 * in the static authDialog, and the admin button and page appear only while the stored role equals
 * "admin".
 */
package kr.quaderio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

final class AuthGate {
    private static final String PREFS = "quaderio_auth";
    /**
     * Static, so it outlives one activity instance; showUrl uses it to dismiss the previous dialog
     * before showing a new one.
     */
    static android.app.Dialog authDialog;

    static void ensure(MainActivity a) {
        if (!isLoggedIn(a)) {
            // An empty or missing token opens the page with cancelable false, so the user cannot
            // back out of it.
            showUrl(a, "file:///android_asset/auth.html", false);
        }
    }

    static void maybeAddAdminBtn(MainActivity a, LinearLayout nav) {
        if (!isAdmin(a)) return;
        Button adminBtn = a.button("회원관리", new android.view.View.OnClickListener() { public void onClick(android.view.View v) { openAdmin(a); } });
        LinearLayout.LayoutParams adminParams = new LinearLayout.LayoutParams(a.dp(60), a.dp(42));
        adminBtn.setTextSize(12);
        nav.addView(adminBtn, adminParams);
    }

    static void attachShuffleToggle(MainActivity a, LinearLayout side) {
        CheckBox shuffle = new CheckBox(a);
        shuffle.setText("밴드 · 글 순서 랜덤 섞기");
        shuffle.setTextColor(a.INK);
        shuffle.setTextSize(13);
        // Starts from the store's "shuffle" flag, false when absent; each toggle writes it back
        // and saves, and failures are swallowed.
        shuffle.setChecked(a.store.data.optBoolean("shuffle"));
        shuffle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { public void onCheckedChanged(CompoundButton b, boolean checked) { try { a.store.data.put("shuffle", checked); a.store.save(); } catch (Exception ignored) {} } });
        side.addView(shuffle);
    }

    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean isLoggedIn(Context ctx) {
        return !prefs(ctx).getString("token", "").isEmpty();
    }

    static boolean isAdmin(Context ctx) {
        return "admin".equals(prefs(ctx).getString("role", ""));
    }

    // 인증 화면을 전체화면 대화상자로 띄운다. cancelable=false 이면 닫을 수 없다.
    static void showUrl(MainActivity a, String url, boolean cancelable) {
        // Dismiss errors are ignored, so the old reference is still cleared and a fresh dialog
        // replaces it.
        if (authDialog != null) {
            try { authDialog.dismiss(); } catch (Exception ignore) {}
            authDialog = null;
        }
        android.app.Dialog d = new android.app.Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        d.setCancelable(cancelable);
        d.setCanceledOnTouchOutside(cancelable);
        WebView wv = new WebView(a);
        WebSettings ws = wv.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // The dialog is passed in so the bridge closes this exact dialog, not whatever authDialog
        // holds later.
        wv.addJavascriptInterface(new Bridge(a, d), "BandAuth");
        wv.loadUrl(url);
        d.setContentView(wv);
        authDialog = d;
        d.show();
    }

    static void openAdmin(MainActivity a) {
        // Re-checked at click time, so a role cleared after the button was added opens nothing.
        if (!isAdmin(a)) return;
        showUrl(a, "file:///android_asset/auth.html?mode=admin", true);
    }

    static final class Bridge {
        final MainActivity a;
        final android.app.Dialog d;
        Bridge(MainActivity aa, android.app.Dialog dd) { a = aa; d = dd; }
        @android.webkit.JavascriptInterface
        public void onAuthSuccess(String id, String role, String token) {
            prefs(a).edit().putString("id", id).putString("role", role).putString("token", token).apply();
            a.runOnUiThread(new RunClose(this, true));
        }
        @android.webkit.JavascriptInterface
        public void closeAdmin() { a.runOnUiThread(new RunClose(this, false)); }
        @android.webkit.JavascriptInterface
        public void logout() {
            // Clears id, role and token together, so isLoggedIn and isAdmin both return false
            // afterwards.
            prefs(a).edit().clear().apply();
            a.runOnUiThread(new RunClose(this, true));
        }
        @android.webkit.JavascriptInterface
        public String getToken() { return prefs(a).getString("token", ""); }
        @android.webkit.JavascriptInterface
        public String getDeviceId() {
            android.content.ContentResolver cr = a.getContentResolver();
            String id = android.provider.Settings.Secure.getString(cr, android.provider.Settings.Secure.ANDROID_ID);
            return id == null ? "" : id;
        }
    }

    static final class RunClose implements Runnable {
        final Bridge b; final boolean restart;
        RunClose(Bridge bb, boolean r) { b = bb; restart = r; }
        /**
         * Dismiss errors are swallowed so recreate still runs when restart is true.
         */
        public void run() { try { b.d.dismiss(); } catch (Exception ignore) {} if (restart) b.a.recreate(); }
    }
}
