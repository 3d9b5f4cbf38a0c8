/*
 * Shows the session's shared web view as a small floating, non-focusable dialog anchored at the
 * bottom-right, which the user can drag by its title bar and tap to reopen the full browser.
 * show() calls session.detachWeb(), re-bases the web context on the activity and places the web
 * view inside a ScaledHost. The host renders the page at a fixed virtual size and shrinks it to
 * fit. hide() takes the web view back out only if it still sits in this host, then dismisses the
 * dialog. offsetX and offsetY outlive both calls, so a reopened window appears where it was last
 * dragged.
 */
package kr.quaderio.mobile;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

final class MiniBandWindow {
    final MainActivity activity;
    final Session session;
    Dialog dialog;
    ScaledHost host;
    /**
     * Offsets are in dp (converted with activity.dp) and, because the window gravity is
     * BOTTOM|RIGHT, they count inward from the right and bottom screen edges.
     */
    int offsetX = 8;
    int offsetY = 70;

    MiniBandWindow(MainActivity activity) {
        this.activity = activity;
        session = activity.session;
    }

    void show() {
        // If the dialog is already visible and still holds the web view, nothing is rebuilt; in
        // every other case the old dialog is torn down first so the web view never has two
        // parents.
        if (dialog != null && dialog.isShowing() && session.web.getParent() == host) return;
        hide();
        if (session.service != null) session.service.reveal();
        session.detachWeb();
        // The web view's context is re-based on this activity before it goes into a dialog owned
        // by the same activity.
        session.webContext.setBaseContext(activity);
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOwnerActivity(activity);
        LinearLayout root = activity.column();
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(2, 2, 2, 2);
        LinearLayout bar = activity.row();
        bar.setBackgroundColor(activity.TEAL);
        TextView title = activity.text("밴드 ↗", 11, Color.WHITE);
        title.setContentDescription("밴드창 크게 보기");
        title.setOnClickListener(v -> activity.openBrowser());
        // The listener consumes every event including ACTION_DOWN, so the view's own click
        // detection never runs; taps are recognised by hand through the moved flag.
        title.setOnTouchListener(new View.OnTouchListener() {
            float x, y;
            int oldX, oldY;
            boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                // Events that arrive after hide() has cleared the dialog are swallowed without
                // moving anything.
                if (dialog == null) return true;
                // The start point and the starting offsets are recorded so each move is computed
                // from the gesture origin rather than accumulated step by step.
                if (e.getAction() == MotionEvent.ACTION_DOWN) {
                    x = e.getRawX();
                    y = e.getRawY();
                    oldX = offsetX;
                    oldY = offsetY;
                    moved = false;
                    return true;
                }
                if (e.getAction() == MotionEvent.ACTION_MOVE) {
                    float dx = e.getRawX() - x;
                    float dy = e.getRawY() - y;
                    // Once the total horizontal plus vertical travel exceeds 5 dp the gesture
                    // counts as a drag, and the release will no longer act as a tap.
                    if (Math.abs(dx) + Math.abs(dy) > activity.dp(5)) moved = true;
                    float density = activity.getResources().getDisplayMetrics().density;
                    int width = activity.getResources().getDisplayMetrics().widthPixels;
                    int height = activity.getResources().getDisplayMetrics().heightPixels;
                    // Deltas are subtracted because offsets grow away from the right/bottom edges,
                    // and pixels are divided by density to get dp; e.g. density 2 and a 1080 px
                    // screen allow 0..420 dp, and dragging 100 px right from 8 gives 8-50 = -42,
                    // clamped to 0.
                    offsetX = Math.max(0, Math.min(Math.round(width / density) - 120, oldX - Math.round(dx / density)));
                    // The vertical upper bound reserves 250 dp, a little more than the 226 dp
                    // window height.
                    offsetY = Math.max(0, Math.min(Math.round(height / density) - 250, oldY - Math.round(dy / density)));
                    WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                    params.x = activity.dp(offsetX);
                    params.y = activity.dp(offsetY);
                    dialog.getWindow().setAttributes(params);
                    return true;
                }
                // A release without a drag fires the click listener, which opens the browser.
                if (e.getAction() == MotionEvent.ACTION_UP && !moved) v.performClick();
                return true;
            }
        });
        bar.addView(title, new LinearLayout.LayoutParams(0, activity.dp(30), 1));
        TextView close = activity.text("－", 19, Color.WHITE);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("앱과 밴드창 함께 숨기기");
        close.setOnClickListener(v -> activity.minimize());
        bar.addView(close, new LinearLayout.LayoutParams(activity.dp(34), activity.dp(30)));
        root.addView(bar);

        host = new ScaledHost(activity);
        host.addView(session.web);
        // The host takes all height left under the bar (height 0, weight 1).
        root.addView(host, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // NOT_FOCUSABLE leaves input focus and the keyboard with the window underneath, and
        // NOT_TOUCH_MODAL lets touches outside the mini window reach the windows behind it.
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        window.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The fixed 120×226 dp size and the saved offsets are applied to the window of the dialog
        // once it is shown.
        window.setLayout(activity.dp(120), activity.dp(226));
        WindowManager.LayoutParams params = window.getAttributes();
        params.x = activity.dp(offsetX);
        params.y = activity.dp(offsetY);
        window.setAttributes(params);
        // The WebView is resumed after it has been attached to the new window.
        session.web.onResume();
    }

    /**
     * hide() can be called repeatedly, and show() calls it before building a new dialog.
     */
    void hide() {
        // The web view is detached only if it is still in this host, so a view already moved
        // elsewhere is left alone.
        if (host != null && session.web.getParent() == host) session.detachWeb();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        host = null;
    }

    /**
     * Lays out its single child at MiniGeometry.WIDTH×HEIGHT pixels and scales it down from the
     * top-left corner to fit the host. It intercepts every touch, so the miniature page cannot be
     * used directly and any release opens the browser.
     */
    static final class ScaledHost extends ViewGroup {
        final MainActivity activity;

        ScaledHost(MainActivity activity) {
            super(activity);
            this.activity = activity;
            setClipChildren(true);
            setBackgroundColor(Color.rgb(233, 241, 239));
            setContentDescription("축소한 밴드 화면 · 누르면 확대");
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The host takes whatever size its parent offers, while the child is always measured
            // at exactly the virtual size.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
            if (getChildCount() > 0) {
                getChildAt(0).measure(
                        MeasureSpec.makeMeasureSpec(MiniGeometry.WIDTH, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(MiniGeometry.HEIGHT, MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (getChildCount() == 0) return;
            View child = getChildAt(0);
            // For example, a 240×400 px host gives min(240/980 ≈ 0.245, 400/1600 = 0.25) ≈ 0.245,
            // so the whole page fits with spare height.
            float scale = MiniGeometry.scale(right - left, bottom - top);
            // With the pivot at the origin, scaling shrinks the child toward the corner where it
            // is laid out, so the scaled page stays aligned inside the host.
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(scale);
            child.setScaleY(scale);
            child.layout(0, 0, MiniGeometry.WIDTH, MiniGeometry.HEIGHT);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            // Children never receive touches.
            return true;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Only the release acts, so any gesture that ends inside the host, a swipe included,
            // opens the browser.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                performClick();
                activity.openBrowser();
            }
            return true;
        }

        @Override
        public boolean performClick() {
            super.performClick();
            return true;
        }
    }
}
