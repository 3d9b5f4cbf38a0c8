/*
 * Shows a long toast confirming the Home shortcut only for its custom pinned action.
 */
package kr.quaderio.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

/**
 * Receives Android's confirmation after a Home-screen shortcut is pinned.
 */
public final class HomeShortcutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent data) {
        // A constant-first equals call tolerates a null action.
        if ("kr.quaderio.mobile.HOME_PINNED".equals(data.getAction())) {
            Toast.makeText(context, "홈 화면에 BAND DESK 아이콘을 추가했습니다.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
