/*
 * Builds, entirely in code, a two-screen UI: a home list and an editor for drafting posts that
 * hold text and photos. Posts live in a JSON store and are handed to another app through intents
 * from NativeBand. Every screen is rebuilt from scratch: screen() replaces the content view and
 * resets page, and each view method then only appends cards to it. Disk and decode work runs on
 * the single-thread executor io, and results come back through the main-thread Handler ui. The
 * flags preparing, requestedLogin, importing and editing are only touched on the main thread.
 * Edits are saved by saveEditor after a typing pause, on pause, on back, before navigating and
 * before a photo import rebuilds the editor, and each save is followed by store.save().
 */
package kr.quaderio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NativeHomeActivity extends Activity {

    /**
     * Palette shared by every view builder: INK for titles, TEAL for primary buttons, MUTED for
     * hints and BG for the screen background.
     */
    final int INK = Color.rgb(27, 48, 44);   // #1b302c
    final int TEAL = Color.rgb(18, 113, 101); // #127165
    final int MUTED = Color.rgb(99, 117, 112); // #637570
    final int BG = Color.rgb(242, 247, 245);  // #f2f7f5

    /**
     * page is the container that card() appends to, and it is replaced on every screen() call.
     * note is the status line of the last home screen built; once the editor is showing, it refers
     * to a detached view, so updates to it are simply invisible.
     */
    Store store; LoginVault vault; PostLibrary library; LinearLayout page; TextView note;
    /**
     * editing holds the id of the post open in the editor and is empty on the home screen. images
     * is that post's photo list, always replaced as a whole rather than edited in place.
     */
    EditText editor; String editing = ""; JSONArray images = new JSONArray();
    /**
     * preparing stays true until the background install in onCreate reports back, and
     * requestedLogin remembers a login tap made during that window.
     */
    boolean preparing = true; boolean requestedLogin;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        stopService(new Intent(this, PostingService.class));
        store = new Store(this); library = new PostLibrary(store.data); vault = new LoginVault(this);
        home();
        // installPersonal runs off the main thread, and any exception just leaves ready false.
        // preparing is cleared before the finishing check, so it never stays stuck at true.
        io.execute(() -> {
            boolean ready = false;
            try { vault.installPersonal(); ready = true; } catch (Exception e) {}
            // A separate copy is needed because ready is reassigned, so it cannot be captured by
            // the lambda below.
            boolean installed = ready;
            ui.post(() -> {
                preparing = false;
                if (isFinishing() || isDestroyed()) return;
                if (note != null) note.setText(installed ? "실제 BAND 앱에서 로그인합니다." : "로그인 정보 저장 실패 · 정보 수정에서 다시 저장해주세요.");
                // a login tapped while preparing is carried out now
                if (requestedLogin) { requestedLogin = false; openBand(); }
            });
        });
    }

    /**
     * Converts dp to pixels with rounding; at density 2.75, dp(14) is round(38.5), which gives 39.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String v, int sp, int color) { TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(5)); return t; }
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    GradientDrawable bg(int c) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(14)); return d; }
    /**
     * Primary buttons are white on teal and the rest teal on pale green. Both minimum widths are
     * zeroed so that weighted rows can shrink a button below the platform default.
     */
    Button button(String v, boolean primary, Runnable action) {
        Button b = new Button(this); b.setText(v); b.setAllCaps(false); b.setTextSize(14);
        b.setTextColor(primary ? Color.WHITE : TEAL); b.setBackground(bg(primary ? TEAL : Color.rgb(226, 238, 232)));
        b.setPadding(dp(10), 0, dp(10), 0); b.setMinWidth(0); b.setMinimumWidth(0); b.setOnClickListener(x -> action.run()); return b;
    }
    /**
     * Adds a full-width, 48dp-high button with a 7dp gap above it.
     */
    void add(LinearLayout parent, String label, boolean primary, Runnable action) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)); p.topMargin = dp(7); parent.addView(button(label, primary, action), p); }
    /**
     * The card attaches itself to the current page at once, so it must only be called after
     * screen().
     */
    LinearLayout card() { LinearLayout l = column(); l.setPadding(dp(16), dp(12), dp(16), dp(14)); l.setBackground(bg(Color.WHITE)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(12); page.addView(l, p); return l; }

    /**
     * The top bar's minus button saves without an error dialog and moves the task to the back
     * instead of finishing, so the activity keeps its state. The scroll area gets height 0 with
     * weight 1 so it fills the space below the bar.
     */
    void screen(String title) {
        LinearLayout root = column(); root.setPadding(dp(16), dp(10), dp(16), dp(6)); root.setBackgroundColor(BG); setContentView(root);
        LinearLayout top = row(); TextView t = text(title, 20, INK); t.setTypeface(null, Typeface.BOLD);
        top.addView(t, new LinearLayout.LayoutParams(0, dp(45), 1)); top.addView(button("－", false, () -> { saveEditor(false); moveTaskToBack(true); }), new LinearLayout.LayoutParams(dp(46), dp(40)));
        root.addView(top);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        page = column(); page.setPadding(0, 0, 0, dp(18)); scroll.addView(page); root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    }

    void home() {
        // Cancelling the pending autosave and nulling editor turns any later saveEditor call into
        // a no-op, so nothing writes a draft after the editor is left.
        ui.removeCallbacks(autosave); editor = null; editing = "";
        screen("BAND DESK 0.2.2");
        LinearLayout loginCard = card(); loginCard.addView(text("휴대폰 BAND 앱 연결", 17, INK));
        add(loginCard, vault.id() + " · 로그인", true, () -> openBand());
        note = text(preparing ? "저장한 로그인 정보를 준비하고 있습니다…" : "실제 BAND 앱에서 로그인합니다.", 12, MUTED); loginCard.addView(note);
        LinearLayout loginActions = row();
        loginActions.addView(button("자동완성 설정", false, () -> autofillSetup()), new LinearLayout.LayoutParams(0, dp(44), 1));
        LinearLayout.LayoutParams vaultButton = new LinearLayout.LayoutParams(0, dp(44), 1); vaultButton.leftMargin = dp(8);
        loginActions.addView(button("정보 수정", false, () -> editLogin()), vaultButton); loginCard.addView(loginActions);

        LinearLayout writer = card();
        writer.addView(text("내 글 · 사진", 18, INK));
        writer.addView(text("저장한 내용을 실제 BAND 앱으로 보냅니다.\n마지막 게시 버튼은 BAND 앱에서 눌러주세요.", 13, MUTED));
        // The fresh draft is stored before the editor opens, so it already exists even if the user
        // leaves without typing.
        add(writer, "새 글 · 사진 만들기", true, () -> { library.fresh(); store.save(); write(library.draft()); });
        JSONArray posts = library.posts();
        if (posts.length() == 0) writer.addView(text("저장한 글이 여기에 표시됩니다.", 13, MUTED));
        // Posts are listed in reverse storage order, so the last stored post appears at the top.
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONObject post = posts.optJSONObject(i); if (post == null) continue;
            // Only the id is captured. Each button looks the post up again at click time, so it
            // acts on the current stored version. A deleted post yields null, which both write and
            // send already handle.
            String id = post.optString("id");
            LinearLayout card = card();
            TextView title = text(Store.title(post), 16, INK); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); card.addView(title);
            previews(card, post.optJSONArray("photos"));
            add(card, "BAND 앱에서 게시", true, () -> send(library.find(id)));
            LinearLayout actions = row();
            actions.addView(button("수정", false, () -> write(library.find(id))), new LinearLayout.LayoutParams(0, dp(44), 1));
            // Deletion is refused while photos are being copied, because that import later appends
            // to its owner post.
            actions.addView(button("삭제", false, () -> new AlertDialog.Builder(this).setMessage("이 글과 사진의 저장 항목을 삭제할까요?").setNegativeButton("취소", null).setPositiveButton("삭제", (d, w) -> { if (importing) { message("사진 저장이 끝난 뒤 삭제해주세요."); return; } library.remove(id); store.save(); home(); }).show()), new LinearLayout.LayoutParams(0, dp(44), 1));
            card.addView(actions);
        }

        LinearLayout diagnostics = card();
        diagnostics.addView(text("자동 게시 연결은 아직 설정되지 않았습니다.", 13, MUTED));
        add(diagnostics, "연결 범위 · 오류 확인", false, () -> details());
        add(diagnostics, "내 밴드 보기 · 공식 앱 열기", false, () -> openBand());
    }

    void openBand() {
        // During preparation the tap is only recorded, and the callback in onCreate replays it
        // once preparation ends.
        if (preparing) { requestedLogin = true; if (note != null) note.setText("로그인 정보를 준비하고 있습니다…"); return; }
        try { startActivity(NativeBand.login(this)); } catch (Exception e) { message(e.getMessage()); }
    }

    void autofillSetup() {
        // There are three outcomes: autofill is unavailable; this package's autofill service is
        // already the enabled one, so only usage hints are shown; or a dialog offers to open the
        // system setting.
        AutofillManager af = getSystemService(AutofillManager.class);
        if (af == null || !af.isAutofillSupported()) { message("이 휴대폰에서 Android 자동완성을 사용할 수 없습니다."); return; }
        if (af.hasEnabledAutofillServices()) { message("BAND DESK 자동완성이 켜져 있습니다. BAND 로그인 입력칸을 누르고 저장 계정 제안을 선택해주세요. BAND가 자동완성을 제공하지 않는 화면은 직접 입력해야 합니다."); return; }
        new AlertDialog.Builder(this).setTitle("로그인 자동완성")
            .setMessage("Android 설정에서 BAND DESK를 자동완성 서비스로 선택합니다. 기존 Samsung Pass·Google 자동완성 선택이 바뀔 수 있습니다. 이후 BAND 로그인 칸에서 저장 계정 제안을 누르면 아이디와 비밀번호가 입력됩니다.")
            .setNegativeButton("취소", null)
            .setPositiveButton("설정 열기", (d, w) -> { try { startActivity(new Intent(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE).setData(Uri.parse("package:" + getPackageName()))); } catch (Exception e) { message("설정의 일반 관리 → 비밀번호 및 자동완성에서 BAND DESK를 선택해주세요."); } })
            .show();
    }

    /**
     * The password field is kept out of autofill and saved view state, and FLAG_SECURE keeps the
     * dialog out of screenshots. The Save listener is attached after show(), because getButton
     * returns null before that. Attaching it this way also means a validation error leaves the
     * dialog open.
     */
    void editLogin() {
        LinearLayout box = column(); box.setPadding(dp(20), dp(10), dp(20), dp(10));
        EditText idField = new EditText(this), pwField = new EditText(this);
        idField.setSingleLine(); idField.setText(vault.id()); idField.setHint("밴드 이메일");
        pwField.setSingleLine(); pwField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        pwField.setSaveEnabled(false); pwField.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        pwField.setHint("변경할 비밀번호 · 비우면 현재 값 유지");
        box.addView(idField); box.addView(pwField);
        AlertDialog d = new AlertDialog.Builder(this).setTitle("로그인 정보").setView(box).setNegativeButton("취소", null)
            .setNeutralButton("비밀번호 삭제", (x, y) -> io.execute(() -> {
                try { vault.clear(); ui.post(() -> message("저장 비밀번호를 삭제했습니다.")); }
                catch (Exception e) { ui.post(() -> message("비밀번호를 삭제하지 못했습니다.")); }
            }))
            .setPositiveButton("저장", null).create();
        d.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String id = idField.getText().toString().trim(), pw = pwField.getText().toString();
            if (id.isEmpty()) { idField.setError("아이디를 입력해주세요."); return; }
            // Disabled until the save finishes so that repeated taps cannot queue duplicate saves;
            // it is re-enabled only on failure.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            io.execute(() -> {
                try {
                    // an empty password keeps the stored one
                    if (pw.isEmpty()) vault.saveProfile(id, "naver"); else vault.save(id, pw, "naver");
                    ui.post(() -> { d.dismiss(); home(); });
                } catch (Exception e) {
                    ui.post(() -> { d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); idField.setError("저장하지 못했습니다."); });
                }
            });
        });
    }

    /**
     * A null post returns silently; this happens when library.find no longer knows the id.
     * Otherwise editing and images are set from the post before the editor screen is rebuilt.
     */
    void write(JSONObject post) {
        if (post == null) return; library.open(post); editing = post.optString("id"); images = PostLibrary.photos(post.optJSONArray("photos"));
        screen("글 · 사진 저장"); LinearLayout box = card();
        box.addView(text("본문 없이 사진만 저장해도 됩니다.", 13, MUTED));
        editor = new EditText(this); editor.setGravity(Gravity.TOP); editor.setMinLines(7); editor.setText(post.optString("body")); editor.setHint("게시할 내용을 입력하세요");
        // Each keystroke pushes the autosave back to 450ms later, so continuous typing writes
        // nothing until the user pauses for 450ms.
        box.addView(editor, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(220))); editor.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s, int a, int c, int d) {} public void onTextChanged(CharSequence s, int a, int c, int d) { ui.removeCallbacks(autosave); ui.postDelayed(autosave, 450); } public void afterTextChanged(android.text.Editable s) {} });
        previews(box, images);
        // The label reflects importing only at build time, so pick rechecks the flag itself.
        add(box, importing ? "사진 저장 중…" : "사진 추가", false, this::pick);
        // After clearing, the post is saved and the editor is rebuilt from the stored copy, so the
        // screen matches what was written.
        if (images.length() > 0) add(box, "첨부 사진 비우기", false, () -> { if (importing) { message("사진 저장 중입니다."); return; } images = new JSONArray(); saveEditor(false); write(library.find(editing)); });
        add(box, "저장하고 홈으로", true, () -> { if (saveEditor(true)) home(); });
        add(box, "BAND 앱에서 게시", false, () -> { if (saveEditor(true)) send(library.find(editing)); });
    }

    /**
     * A single final instance lets removeCallbacks cancel exactly the pending autosave.
     */
    final Runnable autosave = () -> saveEditor(false);
    /**
     * Returns true with nothing to do when no editor is open. Callers navigate only on true, so a
     * failed save keeps the user on the editor, and show decides whether the failure is reported.
     */
    boolean saveEditor(boolean show) { if (editor == null) return true; try { library.save(editing, editor.getText().toString(), images); store.save(); return true; } catch (Exception e) { if (show) message("저장 공간을 확인해주세요. 내용을 저장하지 못했습니다."); return false; } }

    /**
     * pickerOwner is a snapshot of the draft taken when the picker opens. importing stays true
     * while the copies run.
     */
    JSONObject pickerOwner; boolean importing;
    void pick() {
        if (importing) { message("사진을 저장하고 있습니다."); return; }
        // The editor is saved first so that the snapshot includes the current text; a failed save
        // aborts the pick.
        if (!saveEditor(true)) return; pickerOwner = PostLibrary.copy(library.draft());
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        // Request code 51 must match the check in onActivityResult.
        try { startActivityForResult(i, 51); } catch (Exception e) { message("사진 선택 앱을 열지 못했습니다."); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A new activity instance starts with pickerOwner null, so a result arriving after
        // recreation is dropped.
        if (code != 51 || result != RESULT_OK || data == null || pickerOwner == null) return;
        ArrayList<Uri> uris = new ArrayList<>();
        // Multiple selections arrive in the clip data, capped here at the first 20 items; a single
        // selection arrives in getData instead.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount() && i < 20; i++) uris.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) uris.add(data.getData());
        // pickerOwner is cleared before the copy starts, so a repeated result cannot attach photos
        // twice.
        JSONObject owner = pickerOwner; pickerOwner = null; importing = true;
        io.execute(() -> {
            JSONArray copied = new JSONArray(); String failure = "";
            // copying stops at the first photo that fails
            for (Uri u : uris) { try { copied.put(PhotoImporter.copy(this, u)); } catch (Exception e) { failure = e.getMessage() == null ? "사진 저장에 실패했습니다" : e.getMessage(); break; } }
            // Photos copied before a failure are kept. For example, if 5 are picked and the third
            // fails, two are appended and the error is shown.
            String error = failure;
            // The append and save happen before the destroyed check, so copied photos are recorded
            // even when the screen is already gone.
            ui.post(() -> { importing = false; saveEditor(false); library.append(owner, copied); store.save(); if (isDestroyed() || isFinishing()) return; if (!editing.isEmpty()) write(library.find(editing)); else home(); if (!error.isEmpty()) message("일부 사진을 저장하지 못했습니다: " + error); });
        });
    }

    /**
     * The 105dp strip fits 96dp thumbnails with their scrollbar. Each thumbnail is decoded on io
     * and set on the main thread.
     */
    void previews(LinearLayout parent, JSONArray photos) {
        if (photos == null || photos.length() == 0) return;
        HorizontalScrollView scroll = new HorizontalScrollView(this); LinearLayout strip = row(); scroll.addView(strip); parent.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(105)));
        for (int i = 0; i < photos.length(); i++) {
            JSONObject pic = photos.optJSONObject(i); if (pic == null) continue;
            ImageView view = new ImageView(this); view.setScaleType(ImageView.ScaleType.CENTER_CROP); view.setContentDescription(pic.optString("name"));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(96), dp(96)); lp.rightMargin = dp(6); strip.addView(view, lp);
            File file = new File(new File(getFilesDir(), "photos"), pic.optString("file"));
            // Bounds are read first, then the sample size doubles until the longer side is at most
            // 400. For 3000x2000, 3000/8 = 375, so 8 is used. A file that cannot be decoded yields
            // null, and the view stays blank.
            io.execute(() -> { BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), o); o.inJustDecodeBounds = false; o.inSampleSize = 1; while (Math.max(o.outWidth, o.outHeight) / o.inSampleSize > 400) o.inSampleSize *= 2; Bitmap b = BitmapFactory.decodeFile(file.getPath(), o); ui.post(() -> { if (b != null && !isDestroyed()) view.setImageBitmap(b); }); });
        }
    }

    void send(JSONObject post) {
        if (importing) { message("사진 저장이 끝난 뒤 보내주세요."); return; }
        if (post == null || !Store.hasContent(post)) { message("글이나 사진을 먼저 저장해주세요."); return; }
        // The handoff time and status are recorded only after startActivity succeeds. A failure is
        // stored in nativeLastError, which details() shows later.
        try { startActivity(NativeBand.share(this, post)); Store.put(store.data, "nativeLastHandoff", System.currentTimeMillis()); Store.put(store.data, "nativeLastStatus", "BAND 앱으로 전달 · 실제 게시 여부는 BAND 앱에서 확인해주세요."); store.save(); }
        catch (Exception e) { Store.put(store.data, "nativeLastError", e.getMessage() == null ? "BAND 앱을 열지 못했습니다." : e.getMessage()); store.save(); message(store.data.optString("nativeLastError")); }
    }
    /**
     * The same text v is used both for display and for the copy button, so the copied text always
     * matches what is shown.
     */
    void details() { String error = store.data.optString("nativeLastError", "없음"); String v = "BAND DESK 0.2.2 · 공식 앱 연결\n\n로그인: 설치된 BAND 앱을 직접 엽니다. 앱 안에 별도 밴드 웹 창을 만들지 않습니다.\n자동완성: Android 설정에서 켠 후 로그인 칸의 저장 계정 제안을 선택합니다. BAND가 자동완성을 막은 화면이나 보안 인증은 직접 진행해야 합니다.\n\n글·사진: 저장한 내용을 BAND 앱에 전달합니다. 밴드 선택과 최종 게시는 BAND 앱에서 진행합니다. 전달만으로 완료 건수를 올리지 않습니다.\n\n완전 자동 게시: BAND 앱의 로그인 세션만으로는 다른 앱이 가입 밴드와 게시 권한을 받을 수 없습니다. 별도 BAND Open API 연결과 권한이 필요합니다. 이 버전은 자동 게시 완료본이 아닙니다.\n\n최근 전달: " + store.data.optString("nativeLastStatus", "없음") + "\n최근 오류: " + error; TextView t = text(v, 14, INK); t.setTextIsSelectable(true); t.setPadding(dp(18), dp(12), dp(18), dp(12)); ScrollView s = new ScrollView(this); s.addView(t); new AlertDialog.Builder(this).setTitle("연결 범위 · 상세").setView(s).setPositiveButton("닫기", null).setNeutralButton("전체 복사", (d, w) -> ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("BAND DESK 상세", v))).show(); }
    /**
     * Skipped once the activity is finishing or destroyed, because background callbacks may still
     * arrive after that.
     */
    void message(String s) { if (!isDestroyed() && !isFinishing()) new AlertDialog.Builder(this).setMessage(s).setPositiveButton("확인", null).show(); }

    @Override protected void onPause() { saveEditor(false); super.onPause(); }
    /**
     * Back from the editor saves and returns home, and stays on the editor if the save fails. On
     * the home screen it falls through to the default behaviour.
     */
    @Override public void onBackPressed() { if (editor != null) { if (saveEditor(true)) home(); } else super.onBackPressed(); }
    /**
     * These are instance fields, so they are initialized before onCreate runs. Because io has a
     * single thread, tasks run one at a time in the order submitted.
     */
    final Handler ui = new Handler(Looper.getMainLooper()); final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * shutdown lets queued tasks finish, and their posted callbacks check isDestroyed or
     * isFinishing before touching the UI.
     */
    @Override protected void onDestroy() { ui.removeCallbacks(autosave); io.shutdown(); super.onDestroy(); }
}
