/*
 * Builds the side panel that hosts the login WebView beside the workspace on wide screens.
 * layout(width) uses FoldLayout to resize MainActivity's workspace and to show or hide the panel.
 * attach moves the session's login view into host whenever visible() holds, and address refreshes
 * the info line and then attaches again. The class shares MainActivity's session, workspace,
 * bandWindow and foreground state, so what it shows depends on them.
 */
package kr.quaderio.mobile;

import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class FoldPane {
    final MainActivity activity;
    final LinearLayout panel, host;
    final Button full;
    final TextView info;
    /**
     * Set only by layout; visible() and so attach stay false until layout has run with a wide
     * width.
     */
    boolean wide;

    FoldPane(MainActivity activity) {
        this.activity = activity;
        panel = activity.column();
        panel.setBackgroundColor(Color.WHITE);
        LinearLayout top = activity.row();
        TextView title = activity.text("BAND 화면", 14, activity.INK);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        full = activity.button("크게 보기", v -> activity.openBandWindow());
        top.addView(full, new LinearLayout.LayoutParams(activity.dp(82), activity.dp(48)));
        panel.addView(top);
        info = activity.text("로그인을 누르면 이 화면에서 연결합니다.", 11, activity.MUTED);
        info.setMaxLines(2);
        panel.addView(info,
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(38)));
        host = activity.column();
        host.setDescendantFocusability(LinearLayout.FOCUS_AFTER_DESCENDANTS);
        panel.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    /**
     * The pane counts as visible only when the layout is split, the panel is shown, the activity
     * is in the foreground and no separate band window is currently showing.
     */
    boolean visible() {
        return wide && panel.getVisibility() == View.VISIBLE && activity.foreground
                && (activity.bandWindow == null || !activity.bandWindow.showing());
    }

    void layout(int width) {
        FoldLayout plan = FoldLayout.forWidth(width);
        wide = plan.split;
        // When split, the workspace gets a fixed dp width with weight 0, so a width of 800 gives
        // dp(336). When narrow, it gets width 0 with weight 1 and fills the row.
        activity.workspace.setLayoutParams(new LinearLayout.LayoutParams(
                wide ? activity.dp(plan.workspace) : 0, LinearLayout.LayoutParams.MATCH_PARENT,
                wide ? 0 : 1));
        panel.setVisibility(wide ? View.VISIBLE : View.GONE);
        // The panel always takes the remaining space through weight 1; in narrow mode it is GONE,
        // so this has no visible effect.
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        params.leftMargin = activity.dp(8);
        panel.setLayoutParams(params);
        if (wide) attach();
        else if (activity.session.web.getParent() == host) {
            activity.session.detachWeb();
            if (activity.session.engine.active && activity.session.service != null) {
                activity.session.service.hideWeb();
            }
        }
    }

    /**
     * A view can have only one parent, so the login view must leave its current parent before
     * being added here. session.web is detached through the session and its context is rebased
     * onto the activity, while any other view is removed from its ViewGroup directly. The early
     * return avoids reattaching a view that is already in host.
     */
    void attach() {
        if (!visible()) return;
        if (activity.session.service != null) activity.session.service.reveal();
        WebView view = activity.session.loginView();
        if (view.getParent() == host) return;
        if (view == activity.session.web) {
            activity.session.detachWeb();
            activity.session.webContext.setBaseContext(activity);
        } else if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        // Clearing host first guarantees it holds exactly one child, the current login view.
        host.removeAllViews();
        host.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        view.onResume();
        view.setEnabled(true);
        view.setVisibility(View.VISIBLE);
        view.setFocusableInTouchMode(true);
    }

    /**
     * A non-empty browserError takes precedence over the domain line. With no error and no domain,
     * the standalone text is shown instead.
     */
    void address() {
        String domain = AuthPolicy.host(activity.session.loginView().getUrl());
        info.setText(activity.session.browserError.isEmpty()
                ? domain.isEmpty() ? "휴대폰 단독 실행 · 로그인 후 연결" : domain +
                        (activity.session.loginLoading() ? " · 불러오는 중" : " · 같은 로그인 연결")
                : activity.session.browserError);
        if (visible()) attach();
    }
}
