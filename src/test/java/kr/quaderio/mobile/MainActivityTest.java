/*
 * Starts the app as the launcher does, through the entry labelled "BAND DESK", and drives its tabs
 * by clicking views found by their text. Sign-in is played by calling the gate page's BandAuth
 * interface. That rebuilds the activity, so tests read desk.get() again afterwards. The tests
 * cover the gate and admin page, posts with photos picked from a fake gallery provider, moving the
 * band page between tab, band window, mini window and fold pane, loading bands from the page's
 * script answer, run settings and the home-screen shortcut. idle() after each click runs the UI
 * work the app posts to the main looper.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** GUIDE jobs 1, 2, 3, 5, 6 and 10, each started from the "BAND DESK" launcher entry. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Holds the controller from the last launch, through which signIn and the tests read the
     * current activity.
     */
    ActivityController<MainActivity> desk;

    /**
     * The static session and gate dialog survive between tests in one JVM, so clearing them makes
     * each test start as a fresh process would.
     */
    @Before public void freshProcess() { Session.instance = null; AuthGate.authDialog = null; }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The launcher entry labelled "BAND DESK", started as the launcher starts it. */
    @SuppressWarnings("unchecked")
    ActivityController<MainActivity> launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // The entry is chosen by its label, and the activity is built from that entry's own class
        // name.
        for (ResolveInfo info : found) if ("BAND DESK".contentEquals(info.loadLabel(RuntimeEnvironment.getApplication().getPackageManager()))) {
            main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            desk = Robolectric.buildActivity((Class<MainActivity>) Class.forName(info.activityInfo.name), main).setup(); idle();
            return desk;
        }
        // The test fails when no launcher entry of this package carries the label.
        throw new AssertionError("no BAND DESK launcher");
    }

    static WebView gatePage() { return (WebView) ((ViewGroup) AuthGate.authDialog.findViewById(android.R.id.content)).getChildAt(0); }
    static AuthGate.Bridge gateBridge() { return (AuthGate.Bridge) shadowOf(gatePage()).getJavascriptInterface("BandAuth"); }

    /** Begins behind the gate by answering as a successful sign-in page does. */
    MainActivity signIn(String role) throws Exception {
        launch(); gateBridge().onAuthSuccess("member@example.com", role, "token-1"); idle();
        // The activity is read after idling because sign-in replaces it.
        return desk.get();
    }

    static <T extends View> T find(View root, Class<T> type, String text) {
        // The search is depth-first. A null text matches any view of the type; otherwise only a
        // TextView whose text equals it matches. The first match is returned, or null.
        if (type.isInstance(root) && (text == null || root instanceof TextView && text.contentEquals(((TextView) root).getText()))) return type.cast(root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) { T hit = find(((ViewGroup) root).getChildAt(i), type, text); if (hit != null) return hit; }
        return null;
    }
    static <T extends View> T find(Activity a, Class<T> type, String text) { return find(a.getWindow().getDecorView(), type, text); }
    /**
     * The test fails, naming the label, when no view carries it.
     */
    static void click(Activity a, String label) { View v = find(a, TextView.class, label); assertNotNull(label, v); v.performClick(); idle(); }
    /**
     * Returns the message of the latest alert dialog, where the app shows its refusals.
     */
    static String lastMessage() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

    @Test public void gateShowsUntilSignInAndAdminGetsMemberPageAndLogoutReturnsToGate() throws Exception {
        launch();
        assertTrue(AuthGate.authDialog.isShowing());
        assertEquals("file:///android_asset/auth.html", shadowOf(gatePage()).getLastLoadedUrl());
        // Before sign-in, the member-management button is absent.
        assertNull(find(desk.get(), TextView.class, "회원관리"));
        MainActivity first = desk.get();
        gateBridge().onAuthSuccess("boss@example.com", "admin", "token-9"); idle();
        MainActivity a = desk.get();
        // Sign-in rebuilds the activity.
        assertNotSame(first, a);
        assertTrue(AuthGate.isLoggedIn(a));
        assertFalse(AuthGate.authDialog.isShowing());
        click(a, "회원관리");
        assertTrue(AuthGate.authDialog.isShowing());
        // For an admin, the button reopens the gate on its admin page.
        assertEquals("file:///android_asset/auth.html?mode=admin", shadowOf(gatePage()).getLastLoadedUrl());
        // Logout shows the gate's default page again and removes the admin button.
        gateBridge().logout(); idle();
        assertTrue(AuthGate.authDialog.isShowing());
        assertEquals("file:///android_asset/auth.html", shadowOf(gatePage()).getLastLoadedUrl());
        assertNull(find(desk.get(), TextView.class, "회원관리"));
    }

    /** The system picker's source of photos: names and types as a gallery gives them; bytes registered per URI. */
    public static final class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            MatrixCursor names = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME}); names.addRow(new Object[]{uri.getLastPathSegment() + ".png"}); return names;
        }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * The image bytes served for each picked URI.
     */
    static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", Base64.DEFAULT);

    @Test public void postsAreWrittenWithPickedPhotosCheckedEditedAndDeleted() throws Exception {
        MainActivity a = signIn("member");
        click(a, "글·사진");
        // Saving an empty composer is refused and stores nothing.
        click(a, "저장");
        assertEquals("글이나 사진을 먼저 넣어주세요.", lastMessage());
        assertEquals(0, a.store.array("posts").length());

        EditText composer = a.composer; composer.setText("첫 글\n본문");
        click(a, "사진 추가");
        // The photo button opens the system document picker, whose result is sent back below.
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri one = Uri.parse("content://gallery/1"), two = Uri.parse("content://gallery/2");
        shadowOf(a.getContentResolver()).registerInputStream(one, new ByteArrayInputStream(PNG));
        shadowOf(a.getContentResolver()).registerInputStream(two, new ByteArrayInputStream(PNG));
        // Two photos picked at once arrive as clip data items.
        ClipData clip = ClipData.newRawUri("", one); clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent(); picked.setClipData(clip);
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, picked);
        // While the import runs the button's label changes, and pressing it asks the user to wait.
        click(a, "사진 가져오는 중…");
        assertEquals("사진을 가져오는 중입니다. 끝난 뒤 다시 추가해주세요.", lastMessage());
        // Waiting on an empty task on photoIO makes sure the import is done, and the idle then
        // shows its note.
        a.session.photoIO.submit(() -> {}).get(); idle();
        assertTrue(a.session.photoNote, a.session.photoNote.startsWith("2장 저장됨"));
        click(a, "저장");
        JSONArray posts = a.store.array("posts");
        assertEquals(1, posts.length());
        JSONObject post = posts.getJSONObject(0);
        assertEquals("첫 글\n본문", post.getString("body"));
        assertEquals(2, post.getJSONArray("photos").length());
        assertEquals("2.png", post.getJSONArray("photos").getJSONObject(1).getString("name"));
        // Each photo is stored as a file of the session.
        assertTrue(a.session.photoFile(post.getJSONArray("photos").getJSONObject(1)).isFile());
        assertEquals("", a.composer.getText().toString());

        // The post's checkbox is labelled with the post's first line and starts checked, so one
        // click unchecks it in the store.
        find(a, CheckBox.class, "첫 글").performClick();
        assertFalse(a.store.array("posts").getJSONObject(0).getBoolean("checked"));
        click(a, "수정");
        assertEquals("첫 글\n본문", a.composer.getText().toString());
        a.composer.setText("고친 글");
        click(a, "저장");
        assertEquals("고친 글", a.store.array("posts").getJSONObject(0).getString("body"));
        // Editing the body keeps the photos.
        assertEquals(2, a.store.array("posts").getJSONObject(0).getJSONArray("photos").length());
        click(a, "삭제");
        // Deleting asks for confirmation first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idle();
        assertEquals(0, a.store.array("posts").length());
    }

    @Test public void bandBrowserMovesBetweenTabBandWindowAndMiniWindow() throws Exception {
        MainActivity a = signIn("member");
        click(a, "밴드창");
        WebView web = a.session.web;
        // In the band tab, the page sits in the workspace and opens on band home.
        assertSame(a.workspace, web.getParent());
        assertEquals("https://www.band.us/", shadowOf(web).getLastLoadedUrl());
        click(a, "크게 보기");
        assertTrue(a.bandWindow.showing());
        assertSame(a.bandWindow.host, web.getParent());
        find(a.bandWindow.dialog.getWindow().getDecorView(), TextView.class, "닫기").performClick(); idle();
        assertFalse(a.bandWindow.showing());
        // Closing the band window returns the page to the workspace.
        assertSame(a.workspace, web.getParent());

        // During a run the page follows the user to another tab in the mini window.
        a.library.save("p1", "글", new JSONArray());
        // A saved post and a checked band are what 시작 needs to start a run.
        Store.put(a.store.data, "bands", new JSONArray("[{\"id\":\"11\",\"name\":\"A\",\"checked\":true}]"));
        click(a, "실행");
        // Leaving the band tab detaches the page from every view.
        assertNull(web.getParent());
        click(a, "시작");
        assertTrue(a.session.engine.active);
        click(a, "글·사진");
        assertTrue(a.mini.dialog.isShowing());
        // Changing tabs during a run shows the mini window holding the page.
        assertSame(a.mini.host, web.getParent());
        find(a.mini.dialog.getWindow().getDecorView(), TextView.class, "밴드 ↗").performClick(); idle();
        // The mini window's button returns to tab 3, the band tab, closes the mini window and puts
        // the page back in the workspace.
        assertEquals(3, a.tab);
        assertNull(a.mini.dialog);
        assertSame(a.workspace, web.getParent());
    }

    /**
     * A wide screen configuration, where the fold pane is visible.
     */
    @Test @Config(qualifiers = "w800dp-h600dp")
    public void wideScreenShowsThePageInTheFoldPane() throws Exception {
        MainActivity a = signIn("member");
        assertEquals(View.VISIBLE, a.fold.panel.getVisibility());
        click(a, "밴드창");
        // On a wide screen, the band page goes into the fold pane's host, and its full button
        // moves it to the band window.
        assertSame(a.fold.host, a.session.web.getParent());
        assertEquals("https://www.band.us/", shadowOf(a.session.web).getLastLoadedUrl());
        a.fold.full.performClick(); idle();
        assertSame(a.bandWindow.host, a.session.web.getParent());
    }

    @Test public void collectReadsTheSignedInUsersBandsKeepingKnownChecks() throws Exception {
        MainActivity a = signIn("member");
        click(a, "밴드");
        click(a, "밴드 불러오기");
        // Before the page is open, loading bands asks the user to sign in through the band window
        // first.
        assertEquals("밴드창에서 로그인을 완료한 뒤 다시 눌러주세요.", lastMessage());

        // A known band is stored unchecked under an old name.
        Store.put(a.store.data, "bands", new JSONArray("[{\"id\":\"11\",\"name\":\"옛 이름\",\"checked\":false}]"));
        click(a, "밴드창");
        click(a, "로그인 완료 · 밴드 불러오기");
        WebView web = a.session.web;
        // The page script is asked with the list_bands command.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("{command:'list_bands'}"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("{\"state\":\"login_required\"}"); idle();
        // A login_required answer shows a message and stays on the band tab, 3.
        assertEquals("밴드에 로그인되어 있지 않습니다. 밴드창에서 로그인을 완료해주세요.", lastMessage());
        assertEquals(3, a.tab);

        click(a, "로그인 완료 · 밴드 불러오기");
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(
                "{\"state\":\"bands\",\"bands\":[{\"id\":\"11\",\"name\":\"등산\"},{\"id\":\"22\",\"name\":\"독서\"}]}"); idle();
        // A bands answer moves to tab 2 and merges the lists: band 11 takes its new name but keeps
        // checked false, and the new band 22 starts checked.
        assertEquals(2, a.tab);
        JSONArray bands = a.store.array("bands");
        assertEquals("[{\"id\":\"11\",\"name\":\"등산\",\"checked\":false},{\"id\":\"22\",\"name\":\"독서\",\"checked\":true}]", bands.toString());
        CheckBox reading = find(a, CheckBox.class, "독서");
        assertTrue(reading.isChecked());
        reading.performClick();
        // A fresh Store reads the unchecked state, which shows the click was saved.
        assertFalse(new Store(a).array("bands").getJSONObject(1).getBoolean("checked"));
    }

    @Test public void runSettingsAreSavedAndABadRangeIsRefused() throws Exception {
        MainActivity a = signIn("member");
        a.library.save("p1", "글", new JSONArray());
        Store.put(a.store.data, "bands", new JSONArray("[{\"id\":\"11\",\"name\":\"A\",\"checked\":true}]"));
        View settings = a.getWindow().getDecorView();
        ((EditText) settings.findViewWithTag("min")).setText("5");
        click(a, "시작");
        assertEquals("시간 범위를 확인해주세요. 게시 목표는 10~3600초, 휴식은 0~3600초입니다.", lastMessage());
        assertFalse(a.session.engine.active);

        ((EditText) settings.findViewWithTag("min")).setText("30");
        ((EditText) settings.findViewWithTag("max")).setText("40");
        ((EditText) settings.findViewWithTag("restMin")).setText("0");
        ((EditText) settings.findViewWithTag("restMax")).setText("3");
        find(a, CheckBox.class, "밴드 · 글 순서 랜덤 섞기").performClick();
        click(a, "시작");
        assertTrue(a.session.engine.active);
        // The accepted values reach the engine as typed.
        assertEquals(30, a.session.engine.min); assertEquals(40, a.session.engine.max);
        assertEquals(0, a.session.engine.restMin); assertEquals(3, a.session.engine.restMax);
        // The shuffle choice is saved to the store.
        assertTrue(new Store(a).data.getBoolean("shuffle"));
        click(a, "종료");
        assertFalse(a.session.engine.active);
    }

    @Test public void homeIconIsPinnedAndTheReceiverConfirms() throws Exception {
        MainActivity a = signIn("member");
        click(a, "홈 화면에 아이콘 추가");
        ShortcutManager shortcuts = a.getSystemService(ShortcutManager.class);
        // The pinned shortcut opens MainActivity, and a toast confirms the pin.
        assertEquals(MainActivity.class.getName(), shortcuts.getPinnedShortcuts().get(0).getIntent().getComponent().getClassName());
        assertEquals("홈 화면에 BAND DESK 아이콘을 추가했습니다.", ShadowToast.getTextOfLatestToast());

        // When the launcher cannot pin shortcuts, a dialog says so instead.
        shadowOf(shortcuts).setIsRequestPinShortcutSupported(false);
        click(a, "홈 화면에 아이콘 추가");
        assertEquals("이 휴대폰의 홈 화면은 아이콘 추가를 지원하지 않습니다.", lastMessage());
    }
}
