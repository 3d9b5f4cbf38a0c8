/*
 * The desk, behind the licence gate (AuthGate). Like NativeHomeActivity every screen is built in
 * code. A horizontal row holds the workspace, where showTab builds one tab at a time (0 run, 1
 * posts, 2 bands, 3 band browser), and FoldPane's panel, shown beside it on wide screens. The
 * process-wide Session outlives the activity: it holds the store, the one web view, the engine and
 * the login controller, and calls back through session.activity. The web view moves between tab
 * 3, the fold pane, the band window, the mini window and, during a background run, the service;
 * whoever takes it detaches it first. Views of the current tab are kept in fields so the paint
 * methods can refresh them; showTab clears them, so a paint for another tab does nothing.
 */
package kr.quaderio.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {

    /**
     * NativeHomeActivity's palette: INK for titles, TEAL for buttons, MUTED for hints, BG for the
     * screen and PALE for buttons that are not selected.
     */
    final int INK = Color.rgb(27, 48, 44);   // #1b302c
    final int TEAL = Color.rgb(18, 113, 101); // #127165
    final int MUTED = Color.rgb(99, 117, 112); // #637570
    final int BG = Color.rgb(242, 247, 245);  // #f2f7f5
    final int PALE = Color.rgb(226, 238, 232);
    /**
     * Request codes of the photo picker and of a page's file chooser.
     */
    static final int PHOTOS = 52, WEB_FILES = 53;

    Session session; Store store; PostLibrary library;
    BandWindow bandWindow; MiniBandWindow mini; FoldPane fold; FailureDialog failure;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * workspace holds the current tab, page is the scrolling column of tabs 0 to 2, nav the tab
     * buttons (first four children) and the admin button. width is the last width in dp given to
     * fold.layout.
     */
    LinearLayout workspace, page, nav;
    boolean foreground; int tab, width;
    TextView status, timing, lastResult, address, photoNote; EditText composer;
    final Map<String, TextView> bandResults = new HashMap<>();
    /**
     * The page's file chooser waiting for the picker; it gets exactly one answer.
     */
    ValueCallback<Uri[]> webFiles;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        session = Session.get(this); store = session.store; library = new PostLibrary(store.data);
        bandWindow = new BandWindow(this); mini = new MiniBandWindow(this); fold = new FoldPane(this); failure = new FailureDialog(this);
        session.activity = new WeakReference<>(this);
        LinearLayout root = column(); root.setPadding(dp(12), dp(8), dp(12), dp(6)); root.setBackgroundColor(BG); setContentView(root);
        TextView title = text("BAND DESK", 20, INK); title.setTypeface(null, Typeface.BOLD); root.addView(title);
        nav = row(); String[] names = {"실행", "글·사진", "밴드", "밴드창"};
        for (int i = 0; i < names.length; i++) { int index = i; nav.addView(button(names[i], v -> showTab(index)), cell(1, 42)); }
        AuthGate.maybeAddAdminBtn(this, nav);
        root.addView(nav);
        LinearLayout split = row(); split.setGravity(Gravity.TOP); workspace = column();
        split.addView(workspace); split.addView(fold.panel); root.addView(split, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // The panel is laid out for the configured width at once and again whenever the screen's
        // width changes (a fold opened or closed), out of the layout pass; the page then moves to
        // the screen that shows it now.
        fold.layout(width = getResources().getConfiguration().screenWidthDp);
        root.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int w = Math.round((right - left) / getResources().getDisplayMetrics().density);
            if (w != width) { width = w; handler.post(() -> { fold.layout(w); if (tab == 3) showTab(3); else showMini(); }); }
        });
        showTab(0);
        AuthGate.ensure(this);
        // The failure not yet seen waits for onResume, because FailureDialog shows only in the
        // foreground.
    }

    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    TextView text(String v, int sp, int color) { TextView t = new TextView(this); t.setText(v); t.setTextSize(sp); t.setTextColor(color); t.setPadding(0, dp(5), 0, dp(5)); return t; }
    LinearLayout column() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.VERTICAL); return l; }
    LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
    GradientDrawable bg(int c) { GradientDrawable d = new GradientDrawable(); d.setColor(c); d.setCornerRadius(dp(14)); return d; }
    Button button(String v, View.OnClickListener click) {
        Button b = new Button(this); b.setText(v); b.setAllCaps(false); b.setTextSize(14); b.setTextColor(TEAL); b.setBackground(bg(PALE));
        b.setPadding(dp(8), 0, dp(8), 0); b.setMinWidth(0); b.setMinimumWidth(0); b.setOnClickListener(click); return b;
    }
    /**
     * A weighted cell of a row, with a 4dp gap to its right.
     */
    LinearLayout.LayoutParams cell(int weight, int height) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(height), weight); p.rightMargin = dp(4); return p; }
    LinearLayout card() { LinearLayout l = column(); l.setPadding(dp(14), dp(10), dp(14), dp(12)); l.setBackground(bg(Color.WHITE)); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(10); page.addView(l, p); return l; }

    /**
     * The composer is saved before its tab goes away, and the web view leaves the workspace
     * through detachWeb so its context no longer points here.
     */
    void showTab(int index) {
        flushDraft(); composer = null; status = timing = lastResult = address = photoNote = null; bandResults.clear();
        if (session.web.getParent() == workspace) session.detachWeb();
        workspace.removeAllViews(); tab = index;
        for (int i = 0; i < 4; i++) { Button b = (Button) nav.getChildAt(i); b.setTextColor(i == index ? Color.WHITE : TEAL); b.setBackground(bg(i == index ? TEAL : PALE)); }
        if (index == 3) { browser(); return; }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        page = column(); page.setPadding(0, 0, 0, dp(18)); scroll.addView(page); workspace.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        if (index == 0) run(); else if (index == 1) posts(); else bands();
        showMini();
    }

    void run() {
        LinearLayout state = card(); state.addView(text("작업 상태", 17, INK));
        status = text("", 14, INK); timing = text("", 12, MUTED); state.addView(status); state.addView(timing); paintStatus();
        LinearLayout actions = row();
        // The service is started only once the engine accepted the run; the page, on no screen
        // here, shows in the mini window.
        actions.addView(button("시작", v -> { session.engine.begin(); if (session.engine.active) { session.startService(); showMini(); } }), cell(1, 44));
        actions.addView(button("일시정지", v -> session.engine.pause("일시정지했습니다", false)), cell(1, 44));
        actions.addView(button("계속", v -> session.engine.resume()), cell(1, 44));
        actions.addView(button("종료", v -> session.engine.stop(true)), cell(1, 44));
        state.addView(actions);
        LinearLayout result = card(); result.addView(text("최근 결과", 17, INK)); lastResult = text("", 13, INK); result.addView(lastResult); paintLastResult();
        // The ranges are stored as typed; PostingEngine.loadTiming reads them and begin() refuses
        // a bad range.
        LinearLayout settings = card(); settings.addView(text("시간 설정 (초)", 17, INK));
        settings.addView(range("한 글 게시 목표", "min", 120, "max", 180));
        settings.addView(range("글 사이 휴식", "restMin", 10, "restMax", 20));
        AuthGate.attachShuffleToggle(this, settings);
        LinearLayout home = card();
        home.addView(button("홈 화면에 아이콘 추가", v -> pinHome()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
    }

    LinearLayout range(String label, String low, int lowDefault, String high, int highDefault) {
        LinearLayout line = row(); line.addView(text(label, 13, MUTED), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2));
        line.addView(seconds(low, lowDefault), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); line.addView(text(" ~ ", 13, MUTED));
        line.addView(seconds(high, highDefault), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1)); return line;
    }

    /**
     * Every whole number typed is saved under key at once; an empty or unreadable field keeps the
     * stored value.
     */
    EditText seconds(String key, int fallback) {
        EditText field = new EditText(this); field.setSingleLine(); field.setInputType(InputType.TYPE_CLASS_NUMBER);
        field.setText(String.valueOf(store.data.optInt(key, fallback))); field.setTag(key);
        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int c, int d) {} public void onTextChanged(CharSequence s, int a, int c, int d) {}
            public void afterTextChanged(Editable s) { try { Store.put(store.data, key, Integer.parseInt(s.toString().trim())); store.save(); } catch (NumberFormatException ignored) {} }
        });
        return field;
    }

    void posts() {
        JSONObject draft = library.draft();
        LinearLayout box = card(); box.addView(text("글 · 사진 쓰기", 17, INK));
        composer = new EditText(this); composer.setGravity(Gravity.TOP); composer.setMinLines(5); composer.setHint("게시할 내용을 입력하세요"); composer.setText(draft.optString("body"));
        box.addView(composer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        photoNote = text(photoLine(draft), 12, MUTED); box.addView(photoNote);
        LinearLayout actions = row();
        actions.addView(button(session.photosImporting ? "사진 가져오는 중…" : "사진 추가", v -> pickPhotos()), cell(1, 44));
        actions.addView(button("저장", v -> savePost()), cell(1, 44));
        box.addView(actions);
        JSONArray posts = library.posts();
        LinearLayout list = card(); list.addView(text("저장한 글 " + posts.length() + "개 · 체크한 글만 게시", 17, INK));
        if (posts.length() == 0) list.addView(text("저장한 글이 여기에 표시됩니다.", 13, MUTED));
        // The last stored post comes first; each control looks the post up again by id.
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONObject post = posts.optJSONObject(i); if (post == null) continue;
            String id = post.optString("id");
            CheckBox use = new CheckBox(this); use.setText(Store.title(post)); use.setTextColor(INK); use.setMaxLines(2); use.setChecked(post.optBoolean("checked", true));
            use.setOnCheckedChangeListener((b, checked) -> { JSONObject current = library.find(id); if (current != null) { Store.put(current, "checked", checked); store.save(); } });
            list.addView(use);
            JSONArray photos = PostLibrary.photos(post.optJSONArray("photos"));
            if (photos.length() > 0) list.addView(text("사진 " + photos.length() + "장", 12, MUTED));
            LinearLayout edit = row();
            edit.addView(button("수정", v -> { flushDraft(); JSONObject current = library.find(id); if (current != null) library.open(current); reopen(); }), cell(1, 40));
            edit.addView(button("삭제", v -> new AlertDialog.Builder(this).setMessage("이 글을 삭제할까요?").setNegativeButton("취소", null).setPositiveButton("삭제", (d, w) -> {
                if (session.photosImporting) { message("사진을 가져온 뒤 삭제해주세요."); return; }
                flushDraft(); library.remove(id); reopen(); }).show()), cell(1, 40));
            list.addView(edit);
        }
    }

    String photoLine(JSONObject draft) {
        int count = PostLibrary.photos(draft.optJSONArray("photos")).length();
        return (count > 0 ? "첨부 사진 " + count + "장" : "첨부 사진 없음") + (session.photoNote.isEmpty() ? "" : " · " + session.photoNote);
    }

    /**
     * Rebuilds the posts tab after the editor was switched: the composer is dropped first so its
     * old text is not saved into the post now open.
     */
    void reopen() { composer = null; store.save(); showTab(1); }

    void savePost() {
        JSONObject draft = library.draft(); Store.put(draft, "body", composer.getText().toString());
        if (!PostLibrary.content(draft)) { message("글이나 사진을 먼저 넣어주세요."); return; }
        library.save(draft.optString("id"), draft.optString("body"), draft.optJSONArray("photos")); library.fresh(); reopen();
    }

    /**
     * Saves the composer text into the post open in it; a new post without text or photos is not
     * added.
     */
    void flushDraft() {
        if (composer == null) return;
        JSONObject draft = library.draft(); library.save(draft.optString("id"), composer.getText().toString(), draft.optJSONArray("photos")); store.save();
    }

    /**
     * The composer's id is stored while the picker is open, so a result reaching a recreated
     * activity still finds its post.
     */
    void pickPhotos() {
        if (session.photosImporting) { message("사진을 가져오는 중입니다. 끝난 뒤 다시 추가해주세요."); return; }
        flushDraft(); Store.put(store.data, "pendingPhotoDraft", library.draft().optString("id")); store.save();
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(i, PHOTOS); } catch (Exception e) { store.data.remove("pendingPhotoDraft"); store.save(); message("사진 선택 앱을 열지 못했습니다."); }
    }

    /**
     * The post takes the photos through Session.importPhotos, which already placed them in the
     * library and in the editor when it is the open post; only the note is refreshed here.
     */
    void acceptImportedPhotos(String postId) {
        JSONObject draft = library.draft();
        if (photoNote != null && postId.equals(draft.optString("id"))) photoNote.setText(photoLine(draft));
    }

    void photosReady(String postId) { if (tab == 1) showTab(1); }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // parseResult gives null for a cancelled chooser, which the page also needs as its answer; several picks come as ClipData.
        if (code == WEB_FILES) {
            ValueCallback<Uri[]> callback = webFiles; webFiles = null; if (callback == null) return;
            ClipData clip = result == RESULT_OK && data != null ? data.getClipData() : null;
            Uri[] picked = clip == null ? WebChromeClient.FileChooserParams.parseResult(result, data) : new Uri[clip.getItemCount()];
            for (int i = 0; clip != null && i < clip.getItemCount(); i++) picked[i] = clip.getItemAt(i).getUri();
            callback.onReceiveValue(picked); return;
        }
        if (code != PHOTOS) return;
        String id = store.data.optString("pendingPhotoDraft");
        ArrayList<Uri> uris = new ArrayList<>();
        if (result == RESULT_OK && data != null) {
            if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
            else if (data.getData() != null) uris.add(data.getData());
        }
        if (id.isEmpty() || uris.isEmpty()) { store.data.remove("pendingPhotoDraft"); store.save(); return; }
        JSONObject owner = library.find(id);
        if (owner == null) { owner = library.draft(); if (!id.equals(owner.optString("id"))) { owner = new JSONObject(); Store.put(owner, "id", id); } }
        session.importPhotos(uris, owner, data.getFlags());
        if (tab == 1) showTab(1);
    }

    void bands() {
        LinearLayout box = card(); box.addView(text("가입 밴드 · 체크한 밴드에 게시", 17, INK));
        JSONArray bands = store.array("bands");
        if (bands.length() == 0) box.addView(text("밴드창에서 로그인한 뒤 밴드를 불러오세요.", 13, MUTED));
        for (int i = 0; i < bands.length(); i++) {
            JSONObject band = bands.optJSONObject(i); if (band == null) continue;
            CheckBox use = new CheckBox(this); use.setText(band.optString("name")); use.setTextColor(INK); use.setChecked(band.optBoolean("checked", true));
            use.setOnCheckedChangeListener((b, checked) -> { Store.put(band, "checked", checked); store.save(); });
            box.addView(use);
            TextView outcome = text("", 12, MUTED); box.addView(outcome); bandResults.put(band.optString("id"), outcome);
        }
        paintBandResults();
        LinearLayout load = card();
        load.addView(button("밴드 불러오기", v -> collect()), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(44)));
    }

    /**
     * Each band shows the outcome of this run's records of it; a band outside the run shows
     * nothing.
     */
    void paintBandResults() {
        for (Map.Entry<String, TextView> band : bandResults.entrySet()) {
            ArrayList<BandOutcome.Entry> entries = new ArrayList<>();
            for (JSONObject record : session.engine.runRecords) if (band.getKey().equals(record.optString("bandId")))
                entries.add(new BandOutcome.Entry(record.optString("bandId"), record.optString("state"), record.optString("url"), record.optString("stage"), record.optString("reason")));
            BandOutcome outcome = BandOutcome.from(entries);
            band.getValue().setText(entries.isEmpty() ? "" : outcome.text); band.getValue().setTextColor(outcome.color());
            band.getValue().setVisibility(entries.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * On a wide screen the fold pane shows the page; otherwise the web view fills the workspace
     * unless the band window has it. A view that is on no band page yet opens the band home.
     */
    void browser() {
        address = text("", 11, MUTED); address.setMaxLines(2); workspace.addView(address);
        LinearLayout actions = row();
        actions.addView(button("자동 입력", v -> session.login.open()), cell(1, 44));
        actions.addView(button("크게 보기", v -> openBandWindow()), cell(1, 44));
        actions.addView(button("로그인 완료 · 밴드 불러오기", v -> collect()), cell(2, 44));
        workspace.addView(actions);
        mini.hide();
        if (fold.visible()) { workspace.addView(text("오른쪽 BAND 화면에서 로그인하고 확인합니다.", 13, MUTED)); fold.attach(); }
        else if (!bandWindow.showing()) {
            if (session.service != null) session.service.reveal();
            session.detachWeb(); session.webContext.setBaseContext(this);
            workspace.addView(session.web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1)); session.web.onResume();
        }
        String url = session.web.getUrl();
        if (!AuthPolicy.band(url) && !AuthPolicy.identity(url)) { session.desktop(); session.web.loadUrl(AuthPolicy.homeUrl(url)); }
        browserAddress();
    }

    void browserAddress() {
        bandWindow.address(); fold.address();
        if (address == null) return;
        String host = AuthPolicy.host(session.web.getUrl());
        address.setText(session.login.note + "\n" + (!session.browserError.isEmpty() ? session.browserError
                : (host.isEmpty() ? "밴드 주소 확인 중" : host) + (session.loading ? " · 불러오는 중" : "") + (session.loginPopupOpen() ? " · 인증 새 창 진행 중" : "")));
    }

    void openBrowser() { showTab(3); }

    void openBandWindow() { bandWindow.show(); }

    /**
     * The mini window shows the page during a run when neither tab 3, the fold pane nor the band
     * window shows it; otherwise it is hidden (it only gives up the web view if it holds it).
     */
    void showMini() {
        if (foreground && session.engine.active && tab != 3 && !fold.visible() && !bandWindow.showing() && !isFinishing()) mini.show();
        else mini.hide();
    }

    void minimize() { mini.hide(); moveTaskToBack(true); }

    /**
     * Reads the signed-in user's bands with the band script's list command. A known band keeps
     * its check, a new one is checked.
     */
    void collect() {
        if (!session.isBandOrigin()) { message("밴드창에서 로그인을 완료한 뒤 다시 눌러주세요."); return; }
        session.web.evaluateJavascript(store.asset("band-post.js").replace("__PAYLOAD__", "{command:'list_bands'}"), raw -> {
            JSONObject result; try { result = new JSONObject(raw); } catch (Exception e) { message("밴드 목록을 읽지 못했습니다. 밴드 홈에서 다시 눌러주세요."); return; }
            if (!"bands".equals(result.optString("state"))) { message("밴드에 로그인되어 있지 않습니다. 밴드창에서 로그인을 완료해주세요."); return; }
            JSONArray found = result.optJSONArray("bands"), known = store.array("bands"), bands = new JSONArray();
            for (int i = 0; found != null && i < found.length(); i++) {
                JSONObject item = found.optJSONObject(i); if (item == null) continue;
                boolean checked = true;
                for (int k = 0; k < known.length(); k++) if (item.optString("id").equals(known.optJSONObject(k).optString("id"))) checked = known.optJSONObject(k).optBoolean("checked", true);
                JSONObject band = new JSONObject(); Store.put(band, "id", item.optString("id")); Store.put(band, "name", item.optString("name")); Store.put(band, "checked", checked); bands.put(band);
            }
            Store.put(store.data, "bands", bands); store.save(); showTab(2);
        });
    }

    void paintStatus() {
        if (status == null) return;
        status.setText(session.status + "\n완료 " + session.completed + "/" + session.total + " · 실패 " + session.failed + " · 확인 필요 " + session.unknown);
        timing.setText(session.engine.timingText());
    }

    void paintLastResult() { if (lastResult != null) lastResult.setText(session.resultText()); }

    void showFailure(JSONObject report) { failure.show(report); }

    /**
     * Skipped once the activity is finishing or destroyed, because callbacks may still arrive.
     */
    void message(String s) { if (!isDestroyed() && !isFinishing()) new AlertDialog.Builder(this).setMessage(s).setPositiveButton("확인", null).show(); }

    /**
     * The page's chooser gets the system picker's answer; an older chooser still waiting is
     * answered null first.
     */
    void chooseWebFiles(ValueCallback<Uri[]> callback, WebChromeClient.FileChooserParams params) {
        if (webFiles != null) webFiles.onReceiveValue(null);
        webFiles = callback;
        try { startActivityForResult(params.createIntent(), WEB_FILES); }
        catch (Exception e) { webFiles = null; callback.onReceiveValue(null); message("파일 선택 앱을 열지 못했습니다."); }
    }

    /**
     * Asks the launcher to pin a shortcut to this activity; the launcher's confirmation reaches
     * HomeShortcutReceiver as a broadcast.
     */
    void pinHome() {
        ShortcutManager shortcuts = getSystemService(ShortcutManager.class);
        if (shortcuts == null || !shortcuts.isRequestPinShortcutSupported()) { message("이 휴대폰의 홈 화면은 아이콘 추가를 지원하지 않습니다."); return; }
        ShortcutInfo info = new ShortcutInfo.Builder(this, "band-desk").setShortLabel("BAND DESK").setIcon(Icon.createWithResource(this, R.drawable.app_icon))
            .setIntent(new Intent(Intent.ACTION_MAIN).setClass(this, MainActivity.class)).build();
        PendingIntent pinned = PendingIntent.getBroadcast(this, 4, new Intent("kr.quaderio.mobile.HOME_PINNED").setClass(this, HomeShortcutReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        shortcuts.requestPinShortcut(info, pinned.getIntentSender());
    }

    @Override protected void onStart() { super.onStart(); if (bandWindow.restore) openBandWindow(); }

    /**
     * Back in front, the page returns to the screen that shows it (tab 3, the fold pane or the
     * mini window) from wherever the service had it, and a failure not yet seen is shown.
     */
    @Override protected void onResume() {
        super.onResume(); foreground = true;
        if (tab == 3) showTab(3); else { fold.attach(); showMini(); }
        browserAddress(); failure.showPending();
    }

    @Override protected void onPause() { foreground = false; flushDraft(); session.persistCookies(); super.onPause(); }

    /**
     * During a run the service takes the web view so the page keeps rendering off screen.
     */
    @Override protected void onStop() { bandWindow.stopped(); if (session.engine.active) session.startService(); super.onStop(); }

    @Override protected void onDestroy() {
        if (session.activity.get() == this) session.activity = new WeakReference<>(null);
        mini.hide(); session.browser.dismissDialogs();
        if (session.web.getParent() == workspace || session.web.getParent() == fold.host) session.detachWeb();
        super.onDestroy();
    }
}
