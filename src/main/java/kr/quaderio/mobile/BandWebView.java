/*
 * WebView that reports each finished touch, and whether it was handled, to the session's browser
 * when one is set.
 */
package kr.quaderio.mobile;

import android.content.Context;
import android.view.MotionEvent;
import android.webkit.WebView;

final class BandWebView extends WebView {
    final Session session;

    BandWebView(Context context, Session session) {
        super(context);
        this.session = session;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean result = super.dispatchTouchEvent(event);
        // Only ACTION_UP is reported, after super handled it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && session.browser != null) {
            session.browser.recordTouch(this, result);
        }
        return result;
    }
}
