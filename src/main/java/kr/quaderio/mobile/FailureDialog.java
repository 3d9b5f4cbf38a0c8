/*
 * Shows the store's last failure record in a modal report dialog and remembers which failure the
 * user has acknowledged. showPending() compares the id under "lastFailure" with "seenFailure" and
 * calls show() when they differ. show() builds the labels, evidence, next steps and a collapsible
 * technical section from the value Store.copy returns, and its dismiss listener writes the id to
 * "seenFailure" and saves the store. hide() sets quietDismiss first so a dismissal started by the
 * app is not counted as acknowledged. Only one dialog exists at a time.
 */
package kr.quaderio.mobile;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

final class FailureDialog {
    final MainActivity activity;
    Dialog dialog;
    /**
     * Holds the record being shown; the dismiss listener clears it.
     */
    JSONObject snapshot;
    /**
     * True only when hide() closed the dialog; reset by each show() so a user close counts as
     * acknowledgement.
     */
    boolean quietDismiss;

    FailureDialog(MainActivity activity) { this.activity = activity; }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    void showPending() {
        JSONObject failure = activity.store.data.optJSONObject("lastFailure");
        if (failure != null && !failure.optString("id").equals(activity.store.data.optString("seenFailure"))) {
            show(failure);
        }
    }

    void show(JSONObject failure) {
        // Nothing is shown when the activity is in the background, finishing or destroyed, or
        // while another report is already open.
        if (failure == null || !activity.foreground || activity.isFinishing() || activity.isDestroyed() || showing()) return;
        snapshot = Store.copy(failure);
        JSONObject copy = snapshot;
        quietDismiss = false;
        Dialog dialog = new Dialog(activity);
        // The field is set before show() so hide() can reach this dialog even before it has
        // finished appearing.
        this.dialog = dialog;
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = activity.column();
        root.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        root.setBackgroundColor(Color.WHITE);
        TextView title = activity.text(FailureReport.label(copy), 21, 0xFFB42318);
        title.setTypeface(null, Typeface.BOLD);
        root.addView(title);
        root.addView(activity.text("BAND DESK " + copy.optString("version") + " · " + FailureReport.time(copy)
                + "\n오류 번호 " + copy.optString("id").substring(0, Math.min(8, copy.optString("id").length())), 11, activity.MUTED));
        ScrollView body = new ScrollView(activity);
        body.setFillViewport(false);
        LinearLayout stack = activity.column();
        body.addView(stack);
        root.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        field(stack, "밴드", copy.optString("bandName").isEmpty() ? "공통 작업" : copy.optString("bandName"), activity.INK, 15);
        field(stack, "실패 단계", copy.optString("stage"), activity.INK, 14);
        // An empty reason is replaced by a fixed message, so this line always shows text.
        field(stack, "확인된 현상", copy.optString("reason").isEmpty() ? "상세 응답이 없어 원인을 확인할 수 없습니다." : copy.optString("reason"), 0xFFB42318, 16);
        field(stack, "오류 코드", copy.optString("code"), activity.INK, 13);
        TextView evidence = activity.text(FailureReport.evidence(copy), 13, activity.INK);
        evidence.setTextIsSelectable(true);
        evidence.setBackgroundColor(0xFFFFF4EF);
        stack.addView(evidence);
        stack.addView(activity.text(FailureReport.next(copy), 12, activity.TEAL));
        TextView technical = activity.text(FailureReport.text(copy), 12, activity.MUTED);
        technical.setTextIsSelectable(true);
        // The technical section starts as GONE; the button above flips its visibility and its own
        // label each tap.
        technical.setVisibility(View.GONE);
        stack.addView(activity.button("기술 정보 펼치기", view -> {
            boolean hidden = technical.getVisibility() != View.VISIBLE;
            technical.setVisibility(hidden ? View.VISIBLE : View.GONE);
            ((Button) view).setText(hidden ? "기술 정보 접기" : "기술 정보 펼치기");
        }), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(44)));
        stack.addView(technical);
        TextView privacy = activity.text("이 창을 스크린샷으로 보내주세요. 내용 복사도 가능합니다.", 11, activity.MUTED);
        root.addView(privacy);
        LinearLayout actions = activity.row();
        actions.addView(activity.button("내용 복사", view -> {
            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            try {
                clipboard.setPrimaryClip(ClipData.newPlainText("밴드 오류 상세", FailureReport.text(copy)));
                Toast.makeText(activity, "오류 내용을 복사했습니다", Toast.LENGTH_SHORT).show();
            } catch (RuntimeException error) {
                Toast.makeText(activity, "복사하지 못했습니다. 이 창을 캡처해주세요.", Toast.LENGTH_LONG).show();
            }
        }), new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        // This close button dismisses directly while quietDismiss stays false, so closing here
        // marks the failure as seen.
        actions.addView(activity.button("닫기", view -> dialog.dismiss()),
                new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        root.addView(actions);
        dialog.setContentView(root);
        dialog.setCanceledOnTouchOutside(false);
        // The listener runs for every dismissal, from the close button, the back key or hide(),
        // and only a dismissal not started by hide() records the id.
        dialog.setOnDismissListener(ignored -> {
            boolean acknowledged = !quietDismiss;
            this.dialog = null;
            this.snapshot = null;
            if (!acknowledged) return;
            Store.put(activity.store.data, "seenFailure", copy.optString("id"));
            // When saving fails, the id is still in the in-memory data and the user only sees a
            // toast.
            try { activity.store.save(); }
            catch (RuntimeException error) {
                Toast.makeText(activity, "오류 확인 상태를 저장하지 못했습니다", Toast.LENGTH_SHORT).show();
            }
        });
        dialog.show();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The width is the screen width, capped at dp(620). The height is 92% of the screen but
        // never less than dp(200): a 2400-pixel-high screen gives 2208 pixels unless dp(200) is
        // larger.
        dialog.getWindow().setLayout(Math.min(metrics.widthPixels, activity.dp(620)),
                Math.max(activity.dp(200), (int) (metrics.heightPixels * 0.92)));
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.white);
    }

    void field(LinearLayout parent, String label, String value, int color, int size) {
        TextView text = activity.text(label + " · " + value, size, color);
        text.setTextIsSelectable(true);
        parent.addView(text);
    }

    void hide() {
        // quietDismiss is set before dismiss() so the listener, which may run inside that call,
        // already sees it.
        quietDismiss = true;
        if (dialog != null) dialog.dismiss();
        dialog = null;
    }
}
