/*
 * Drives the home activity under Robolectric as if opened from its launcher entry, and checks the
 * login handoff, draft autosave and photo attachments, posting through a share intent, the
 * autofill setup dialog and the pinned-shortcut receiver. Each test builds the activity with
 * start, then calls settle to drain the activity's io executor and the main looper so that posted
 * callbacks have run before it asserts. Views are found by their text or content description
 * through a recursive search of the decor view. Dialogs are read and answered through the latest
 * shadow alert dialog, and stored results are checked by reloading a fresh Store.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.*;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.*;
import android.view.autofill.AutofillManager;
import android.view.autofill.IAutoFillManager;
import android.widget.*;
import com.android.internal.os.IResultReceiver;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.*;
import kr.quaderio.mobile.stubs.BandAppStub;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** NativeHomeActivity (GUIDE jobs 11, 12, 13, 15) started from its launcher entry, and HomeShortcutReceiver. */
@RunWith(RobolectricTestRunner.class)
public class NativeHomeTest {
    /**
     * Robolectric application used for Store, the package manager, the clipboard and broadcasts in
     * every test.
     */
    final Application app = RuntimeEnvironment.getApplication();

    /** Starts the launcher entry "BAND 앱 연결"; with hold, the vault's preparation waits until it is released. */
    NativeHomeActivity start(CountDownLatch hold) {
        // Resolving the real launcher entry, rather than building the activity directly, makes
        // start fail if the manifest stops listing this activity under the launcher category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // get() throws NoSuchElementException when no launcher activity has this class name, so
        // the test fails at start.
        ActivityInfo entry = app.getPackageManager().queryIntentActivities(launcher, 0).stream().map(r -> r.activityInfo)
                .filter(a -> a.name.equals(NativeHomeActivity.class.getName())).findFirst().get();
        ActivityController<NativeHomeActivity> c = Robolectric.buildActivity(NativeHomeActivity.class, launcher.setClassName(entry.packageName, entry.name));
        // The blocking task is queued on io before setup, ahead of anything the activity submits
        // while it is created. The wait is capped at ten seconds, so a latch that is never
        // released cannot hang the run.
        if (hold != null) c.get().io.execute(() -> { try { hold.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) {} });
        return c.setup().get();
    }

    /** Runs the activity's io work and the main-thread callbacks it posts. */
    static void settle(NativeHomeActivity a) throws Exception {
        // Each round waits for an empty task to finish on io and then idles the main looper. Three
        // rounds cover chains in which io work posts to the main thread, which then submits more
        // io work; deeper chains are not drained.
        for (int i = 0; i < 3; i++) { a.io.submit(() -> {}).get(10, TimeUnit.SECONDS); idle(); }
    }

    /**
     * Depth-first search that returns the first view of the given type whose text (for a TextView)
     * or else content description equals the text exactly. It returns null when nothing matches,
     * so callers that dereference the result fail with NullPointerException.
     */
    static <T extends View> T find(View v, Class<T> type, String text) {
        CharSequence s = v instanceof TextView ? ((TextView) v).getText() : v.getContentDescription();
        if (type.isInstance(v) && s != null && s.toString().equals(text)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T f = find(((ViewGroup) v).getChildAt(i), type, text); if (f != null) return f; }
        return null;
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
    /**
     * Idling after the click finishes handlers that only post to the main thread; work sent to io
     * still needs settle.
     */
    static void click(Activity a, String label) { find(a.getWindow().getDecorView(), Button.class, label).performClick(); idle(); }
    /**
     * Only the most recently shown alert dialog is read; dialogs from earlier steps are not
     * consulted.
     */
    static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }
    /**
     * A new Store is loaded on each call, so assertions see what reached storage rather than the
     * activity's memory.
     */
    JSONArray posts() throws Exception { return new Store(app).data.getJSONArray("posts"); }
    static void press(int button) { ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick(); idle(); }

    @Test public void loginTappedWhileTheVaultIsPreparedOpensTheBandAppOnceReady() throws Exception {
        BandAppStub.install();
        CountDownLatch hold = new CountDownLatch(1);
        NativeHomeActivity a = start(hold);
        click(a, " · 로그인");
        // While io is held nothing may be launched; the tap is remembered and acted on only after
        // preparation completes.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("로그인 정보를 준비하고 있습니다…", a.note.getText().toString());
        hold.countDown(); settle(a);
        Intent band = shadowOf(a).getNextStartedActivity();
        assertEquals(BandAppStub.PACKAGE + ".LauncherActivity", band.getComponent().getClassName());
        assertEquals("실제 BAND 앱에서 로그인합니다.", a.note.getText().toString());
    }

    /**
     * Without BandAppStub.install the target package is absent, so login answers with an install
     * prompt instead of an intent.
     */
    @Test public void withoutTheBandAppTheLoginAsksToInstallIt() throws Exception {
        NativeHomeActivity a = start(null); settle(a);
        click(a, " · 로그인");
        assertEquals("휴대폰에 공식 BAND 앱을 설치해주세요.", message());
    }

    @Test public void draftIsAutosavedGivenPhotosListedWithThumbnailsClearedAndDeleted() throws Exception {
        Robolectric.setupContentProvider(PhotoTest.Gallery.class, "gallery");
        NativeHomeActivity a = start(null); settle(a);
        click(a, "새 글 · 사진 만들기");
        a.editor.setText("첫 줄\n둘째 줄");
        // Autosave debounce: after 449 ms of looper time no post exists for the edited id, and one
        // more millisecond (450 in total) triggers the save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(449));
        assertNull(a.library.find(a.editing));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("첫 줄\n둘째 줄", posts().getJSONObject(0).getString("body"));

        click(a, "사진 추가");
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        // Two picks arrive as ClipData, a.png first and b.png added second; a size of 0 makes put
        // write the bytes without extending the file.
        ClipData picked = ClipData.newRawUri("", PhotoTest.Gallery.put("a.png", PhotoTest.PNG, 0));
        picked.addItem(new ClipData.Item(PhotoTest.Gallery.put("b.png", PhotoTest.PNG, 0)));
        Intent result = new Intent(); result.setClipData(picked);
        // The editor changes while the import runs on io. After settle both the two photos and the
        // newer three-line body are stored, and the editor still shows that body.
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, result); a.editor.setText("첫 줄\n둘째 줄\n셋째 줄"); settle(a);
        JSONArray photos = posts().getJSONObject(0).getJSONArray("photos");
        assertEquals(2, photos.length()); assertEquals("b.png", photos.getJSONObject(1).getString("name"));
        assertEquals("첫 줄\n둘째 줄\n셋째 줄", a.editor.getText().toString());
        assertEquals("첫 줄\n둘째 줄\n셋째 줄", posts().getJSONObject(0).getString("body"));
        click(a, "사진 추가");
        // gone.png was never put into the cache, so Gallery.openFile throws FileNotFoundException
        // and a partial-failure dialog follows.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/gone.png"))); settle(a);
        assertEquals("일부 사진을 저장하지 못했습니다: 사진 저장에 실패했습니다", message()); press(AlertDialog.BUTTON_POSITIVE);

        // Back home, the list shows the post's first line and a thumbnail found by its content
        // description b.png with a loaded drawable.
        click(a, "저장하고 홈으로"); settle(a);
        View home = a.getWindow().getDecorView();
        assertNotNull(find(home, TextView.class, "첫 줄"));
        assertNotNull(find(home, ImageView.class, "b.png").getDrawable());

        // Clearing attached photos is stored at once, with no settle before the check.
        click(a, "수정"); click(a, "첨부 사진 비우기");
        assertEquals(0, posts().getJSONObject(0).getJSONArray("photos").length());
        // Deleting asks for confirmation; after the positive button the posts array is empty and
        // the empty-list placeholder is shown.
        click(a, "저장하고 홈으로"); click(a, "삭제");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, posts().length());
        assertNotNull(find(a.getWindow().getDecorView(), TextView.class, "저장한 글이 여기에 표시됩니다."));
    }

    @Test public void postIsHandedToTheBandAppAsProviderAddressesAndRecorded() throws Exception {
        BandAppStub.install();
        // The photo file and its post are seeded in storage before start, so the activity loads
        // them at startup.
        File dir = new File(app.getFilesDir(), "photos"); dir.mkdirs(); Files.write(new File(dir, "5e1f-0c.png").toPath(), PhotoTest.PNG);
        Store seed = new Store(app);
        new PostLibrary(seed.data).save("p1", "오늘의 글", new JSONArray().put(new JSONObject().put("file", "5e1f-0c.png").put("name", "a.png"))); seed.save();
        NativeHomeActivity a = start(null); settle(a);
        click(a, "BAND 앱에서 게시");
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction()); assertEquals(BandAppStub.PACKAGE, sent.getPackage());
        Uri photo = sent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The photo is sent as a content URI under the app's photo provider authority; reading it
        // back through the resolver returns the seeded bytes.
        assertEquals("content://kr.quaderio.mobile.photos/5e1f-0c.png", photo.toString());
        try (InputStream in = app.getContentResolver().openInputStream(photo)) { assertArrayEquals(PhotoTest.PNG, in.readAllBytes()); }
        // The handoff time is stored as a positive number.
        assertTrue(new Store(app).data.getLong("nativeLastHandoff") > 0);

        click(a, "연결 범위 · 오류 확인");
        // The neutral button copies the report to the clipboard; the text must contain the latest
        // handoff line and end with the no-error line.
        press(AlertDialog.BUTTON_NEUTRAL);
        String copied = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.contains("최근 전달: BAND 앱으로 전달") && copied.endsWith("최근 오류: 없음"));
    }

    @Test public void autofillSetupSaysUnavailableAlreadyOnOrOpensTheSystemSetting() throws Exception {
        NativeHomeActivity a = start(null); settle(a);
        // Here autofill starts unsupported, so the first tap shows the unavailable message; the
        // shadow is switched on before the second tap.
        click(a, "자동완성 설정");
        assertEquals("이 휴대폰에서 Android 자동완성을 사용할 수 없습니다.", message());
        AutofillManager autofill = a.getSystemService(AutofillManager.class);
        shadowOf(autofill).setAutofillSupported(true);
        click(a, "자동완성 설정");
        press(AlertDialog.BUTTON_POSITIVE);
        // The positive button opens the system screen for choosing an autofill service, scoped to
        // this package by a package: URI.
        Intent setting = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SET_AUTOFILL_SERVICE, setting.getAction()); assertEquals("package:kr.quaderio.mobile", setting.getDataString());
        // the system's autofill service answers that this app's service is the enabled one
        ReflectionHelpers.setField(autofill, "mService", Proxy.newProxyInstance(IAutoFillManager.class.getClassLoader(), new Class<?>[]{IAutoFillManager.class}, (p, m, args) -> {
            // Only isServiceEnabled is answered, by sending 1 to any IResultReceiver argument;
            // every other call returns null.
            if (m.getName().equals("isServiceEnabled")) for (Object x : args) if (x instanceof IResultReceiver) ((IResultReceiver) x).send(1, null);
            return null;
        }));
        click(a, "자동완성 설정");
        assertTrue(message().startsWith("BAND DESK 자동완성이 켜져 있습니다."));
    }

    /**
     * Only the HOME_PINNED action shows a toast; a second broadcast with another action leaves the
     * shown count at one.
     */
    @Test public void pinnedShortcutConfirmationShowsItsToast() {
        app.sendBroadcast(new Intent("kr.quaderio.mobile.HOME_PINNED").setClass(app, HomeShortcutReceiver.class)); idle();
        assertEquals("홈 화면에 BAND DESK 아이콘을 추가했습니다.", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent("other").setClass(app, HomeShortcutReceiver.class)); idle();
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
