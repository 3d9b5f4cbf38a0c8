/*
 * Hosts the session's login WebView in a full-screen, untitled dialog with a header row, an
 * address line, an action row and a host layout that fills the rest. show() hides the mini view,
 * detaches the session web view and builds the dialog, then showActive() moves whichever view
 * loginView() returns into the host and interactive() resets its zoom, offsets and focus so it
 * takes touches and typing. address() refreshes the status label and toggles FLAG_SECURE by URL.
 * hide() clears fields before dismissing, and stopped() records in restore whether the window was
 * open.
 */
package kr.quaderio.mobile;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class BandWindow {
    final MainActivity activity;
    Dialog dialog;
    LinearLayout host;
    TextView address;
    /**
     * Set by stopped() to whether the window was open when the activity stopped, and cleared at
     * the start of every show().
     */
    boolean restore;

    BandWindow(MainActivity activity) { this.activity = activity; }

    boolean showing() { return dialog != null && dialog.isShowing(); }

    void show() {
        restore = false;
        // When the dialog already exists, only the view inside it and the label are refreshed, so
        // a second dialog is never stacked.
        if (showing()) { showActive(); address(); return; }
        if (activity.mini != null) activity.mini.hide();
        if (activity.session.service != null) activity.session.service.reveal();
        // The web view is pulled from its current parent and webContext is pointed at the activity
        // before a new dialog is built around it.
        activity.session.detachWeb();
        activity.session.webContext.setBaseContext(activity);
        dialog = new Dialog(activity);
        dialog.setOwnerActivity(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = activity.column();
        root.setBackgroundColor(Color.WHITE);
        LinearLayout header = activity.row();
        TextView title = activity.text("BAND · 전체 화면", 15, activity.INK);
        title.setTypeface(null, Typeface.BOLD);
        header.addView(title, new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        header.addView(activity.button("진단", v -> diagnostic()), new LinearLayout.LayoutParams(activity.dp(48), activity.dp(44)));
        header.addView(activity.button("－", v -> hide(true)), new LinearLayout.LayoutParams(activity.dp(42), activity.dp(44)));
        header.addView(activity.button("닫기", v -> hide(true)), new LinearLayout.LayoutParams(activity.dp(52), activity.dp(44)));
        root.addView(header);
        address = activity.text("", 11, activity.MUTED);
        address.setMaxLines(2);
        root.addView(address);
        LinearLayout actions = activity.row();
        actions.addView(activity.button("자동 입력", v -> activity.session.login.open()), new LinearLayout.LayoutParams(0, activity.dp(44), 1));
        // hide(false) closes the window without cancelling the login, so collect() runs with the
        // session as the user left it.
        actions.addView(activity.button("로그인 완료 · 밴드 불러오기", v -> { hide(false); activity.collect(); }), new LinearLayout.LayoutParams(0, activity.dp(44), 2));
        root.addView(actions);
        host = activity.column();
        // host is already assigned here, so showActive() does not return early and fills host
        // before host is added to root.
        showActive();
        root.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(dialog -> hide(true));
        dialog.show();
        // The flags are cleared after show() because the window only exists once the dialog is
        // shown; this lets the page take touches and keyboard input.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        // Both sizes match the parent, and ADJUST_RESIZE shrinks the window above the soft
        // keyboard so input fields stay visible.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        activity.session.loginView().onResume();
        activity.session.loginView().requestFocus();
        address();
    }

    void showActive() {
        if (host == null) return;
        WebView view = activity.session.loginView();
        // A view already in host keeps its place and only gets its interactive state reapplied,
        // avoiding a remove and add.
        if (view.getParent() == host) { interactive(view); return; }
        host.removeAllViews();
        // A view may have only one parent, so it is removed from the old one first; addView would
        // throw otherwise.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        if (view == activity.session.web) activity.session.webContext.setBaseContext(activity);
        host.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        interactive(view);
    }

    void interactive(WebView view) {
        host.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        host.setOnTouchListener(null);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        view.setPivotX(0f);
        view.setPivotY(0f);
        // An initial scale of 0 hands zoom back to the WebView default, and the lines below undo
        // any scale or offset left from another layout.
        view.setInitialScale(0);
        view.setScaleX(1f);
        view.setScaleY(1f);
        view.setTranslationX(0f);
        view.setTranslationY(0f);
        view.setEnabled(true);
        view.setVisibility(View.VISIBLE);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        view.onResume();
        view.requestLayout();
        view.requestFocus();
    }

    void diagnostic() {
        String text = activity.session.browser.diagnostic();
        TextView body = activity.text(text, 14, activity.INK);
        body.setTextIsSelectable(true);
        body.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        android.widget.ScrollView scroll = new android.widget.ScrollView(activity);
        scroll.addView(body);
        new AlertDialog.Builder(activity)
                .setTitle("로그인 입력·연결 진단")
                .setView(scroll)
                .setNeutralButton("전체 복사", (dialog, which) -> ((android.content.ClipboardManager)
                        activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("BAND 로그인 진단", text)))
                .setPositiveButton("닫기", null)
                .show();
    }

    void address() {
        // hide() nulls the dialog and address, so late calls after closing do nothing.
        if (!showing() || address == null) return;
        String url = activity.session.loginView().getUrl();
        String host = AuthPolicy.host(url);
        address.setText(activity.session.login.note + "\n" + host + (activity.session.loginLoading() ? " · 불러오는 중" : ""));
        // FLAG_SECURE keeps the window out of screenshots and screen recording while an identity
        // page is loaded, and is cleared on other pages.
        if (AuthPolicy.identity(url)) dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        else dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    void hide(boolean cancel) {
        if (cancel) activity.session.login.cancel();
        // The field is nulled before dismiss() so showing() is already false for any callback that
        // runs while the dialog closes.
        Dialog closing = dialog;
        dialog = null;
        // Only the session web view is detached, and only when it is the one in host, since
        // loginView() may return a different view.
        if (host != null && activity.session.web.getParent() == host) activity.session.detachWeb();
        if (host != null) host.removeAllViews();
        host = null;
        address = null;
        if (closing != null) closing.dismiss();
        // After a cancel in the foreground the posted task runs once the dismissal finishes,
        // reopening tab 3 if it is current and otherwise the mini view.
        if (cancel && activity.foreground) activity.handler.post(() -> {
            if (activity.tab == 3) activity.showTab(3);
            else activity.showMini();
        });
    }

    void stopped() {
        // restore must be read before hide(), because hide() nulls dialog and showing() would then
        // always be false.
        restore = showing();
        hide(false);
    }
}
