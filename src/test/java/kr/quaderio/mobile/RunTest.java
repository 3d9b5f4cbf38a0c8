/*
 * Drives whole posting runs through MainActivity under Robolectric. Setup signs in through
 * AuthGate's bridge, seeds two checked bands and a post with two imported photos, and fills the
 * page-answer table. play then stands in for the band page: it answers each evaluated script from
 * that table and finishes each new load, until a record reaches a given state or the run stops or
 * pauses. The tests press labels found by walking the view tree, then check stored results,
 * reports, the notification and the PostingService that holds the web view while the desk is away.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowWebView;
import kr.quaderio.mobile.stubs.WebViewStub;

/** GUIDE jobs 7 (run), 8 (background run) and 9 (web file chooser), from the "BAND DESK" launcher entry behind the gate. */
@RunWith(RobolectricTestRunner.class)
public class RunTest {
    /**
     * The application whose files, services and notifications every test inspects.
     */
    final Application app = RuntimeEnvironment.getApplication();
    /** What band-post.js answers, by command (and "insert", "arm", "button" for the engine's other scripts); BAND stands for the band id. */
    final Map<String, String> page = new HashMap<>();
    /**
     * desk is the launcher-started controller. a, session and web are read from it after sign-in.
     * service is built on the first startService call and reused after that.
     */
    ActivityController<MainActivity> desk; MainActivity a; Session session; ShadowWebView web; ServiceController<PostingService> service;
    /**
     * answered is the last callback replied to, loaded is the last URL given page callbacks,
     * handed receives whatever a chooser returns, and chooserMode is what the page's chooser
     * reports, multiple by default.
     */
    ValueCallback<String> answered; String loaded = ""; Uri[] handed; int chooserMode = FileChooserParams.MODE_OPEN_MULTIPLE;

    @Before public void signInWithTwoBandsAndAPostWithTwoPhotos() throws Exception {
        // These are static fields, assigned through the class names, so they are cleared to make
        // each test launch build a new session and gate dialog.
        Session.instance = null; AuthGate.authDialog = null;
        // Launches the activity as the launcher would, with MAIN and LAUNCHER; the gate's dialog
        // is then read from AuthGate.authDialog.
        desk = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
        // A successful sign-in reported through the bridge opens the desk. idle(0) runs what it
        // posted before a, session and web are read.
        new AuthGate.Bridge(desk.get(), AuthGate.authDialog).onAuthSuccess("member@example.com", "member", "token-1"); idle(0);
        a = desk.get(); session = a.session; web = shadowOf(session.web);
        // Robolectric's WebView takes no frame from layout (its provider ignores setFrame): the page gets the size Chromium would give it.
        session.web.setRight(980); session.web.setBottom(1600);
        // Two checked bands, 101 and 202, a 10 to 40 range, and restMin and restMax of zero.
        a.store.data.put("bands", new JSONArray("[{id:'101',name:'하나',checked:true},{id:'202',name:'둘',checked:true}]")).put("min", 10).put("max", 40).put("restMin", 0).put("restMax", 0);
        ArrayList<Uri> picked = new ArrayList<>();
        // Writes two 8x8 PNGs under filesDir/photos and collects their PhotoProvider URIs as the
        // picked list.
        for (String name : new String[] {"a1.png", "b2.png"}) { File file = new File(app.getFilesDir(), "photos/" + name); file.getParentFile().mkdirs(); ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", file); picked.add(PhotoProvider.uri(name)); }
        // Waiting on an empty task submitted to photoIO, then idling the main looper, lets the
        // import's queued work finish before the test reads the store.
        session.importPhotos(picked, new JSONObject("{id:'post1',body:'모집 안내\\n둘째 줄',photos:[]}"), 0); session.photoIO.submit(() -> {}).get(); idle(0);
        // Each entry pairs a band-post.js command with the state its answer reports, listed in the
        // order of a successful post.
        String[] states = {"inspect_session:session_ready", "inspect_page:page_ready", "ensure_editor:editor_ready", "prepare_paste:paste_focus_ready", "select_body:paste_selection_ready",
            "verify_paste:body_ready", "file_input:file_input_ready", "wait_upload:upload_ready", "submit:publish_action", "validate_publish:publish_validated", "confirm:confirmed"};
        // Every answer also carries the photo selector, tap coordinates, a viewport and a post
        // URL; org.json accepts the single quotes and bare keys used here.
        for (String state : states) page.put(state.split(":")[0], "{state:'" + state.split(":")[1] + "',selector:'#photo',x:50,y:10,viewport:100,postUrl:'https://www.band.us/band/BAND/post/7'}");
        // These answer the engine's scripts that have no command; play tells them apart by their
        // text.
        page.put("insert", "{ok:true}"); page.put("button", "{ok:true,x:50,y:20,viewport:100}"); page.put("arm", "{ready:true,writes:0,unknown:0,mutations:0}");
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due, which is how the
     * engine's timers move on.
     */
    void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** Plays the band page while the run goes on, until a record of this run reaches the given state: finishes each load the engine
     *  starts, answers each script it evaluates as band-post.js would, and opens the page's chooser once the photo button was tapped. */
    void play(String until) {
        // Gives up after 300 steps of 500 ms each, 150 seconds of looper time. It also stops once
        // the engine is inactive or paused, or when any run record holds the state until; the
        // tests pass "-" to wait for the run to end or pause.
        for (int step = 0; step < 300 && session.engine.active && !session.engine.paused && session.engine.runRecords.stream().noneMatch(record -> record.optString("state").equals(until)); step++) {
            // The shadow keeps only the most recent script and its callback, so each step looks at
            // one script at most.
            idle(500); ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback(); String script = web.getLastEvaluatedJavascript();
            // Comparing callback identity with the last one answered keeps each script from being
            // answered twice across steps.
            if (callback != null && callback != answered) {
                // Command scripts carry JSON with command before bandId; the regex takes the
                // command word and the digit band id.
                answered = callback; Matcher command = Pattern.compile("\"command\":\"(\\w+)\".*?\"bandId\":\"(\\d+)\"").matcher(script); boolean named = command.find();
                // Scripts without a command are told apart by their text: insertText means insert,
                // .arm( means arm, and anything else is taken as the photo button.
                String key = named ? command.group(1) : script.contains("insertText") ? "insert" : script.contains(".arm(") ? "arm" : "button";
                // The band id goes into the reply, so the postUrl names the band the engine is
                // currently on.
                callback.onReceiveValue(page.get(key).replace("BAND", named ? command.group(2) : ""));
                // After the button answer, the chooser opens as a tap on the photo button would,
                // in chooserMode; what the app returns lands in handed.
                if (key.equals("button")) web.getWebChromeClient().onShowFileChooser(session.web, uris -> handed = uris, chooser(chooserMode));
            }
            // Then fires the page callbacks if the engine loaded a new URL.
            load();
        }
        // A final zero idle runs the tasks posted by the last answer before the caller checks
        // anything.
        idle(0);
    }

    /**
     * The Robolectric WebView loads nothing itself. This fires onPageStarted, then onPageFinished,
     * once for each new last-loaded URL, tracked through loaded.
     */
    void load() { String url = web.getLastLoadedUrl(); if (url.equals(loaded)) return; loaded = url; WebViewClient client = web.getWebViewClient(); client.onPageStarted(session.web, url, null); client.onPageFinished(session.web, url); }

    /**
     * A minimal chooser request for the given mode: images only, no capture, and an
     * ACTION_GET_CONTENT image intent.
     */
    static FileChooserParams chooser(int mode) { return new FileChooserParams() {
        public int getMode() { return mode; } public String[] getAcceptTypes() { return new String[] {"image/*"}; } public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; } public String getFilenameHint() { return null; } public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); } }; }

    /**
     * A depth-first search that collects every TextView whose text contains part, starting with
     * root itself.
     */
    static ArrayList<TextView> texts(View root, String part) {
        ArrayList<TextView> found = new ArrayList<>();
        if (root instanceof TextView && ((TextView) root).getText().toString().contains(part)) found.add((TextView) root);
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(texts(((ViewGroup) root).getChildAt(i), part));
        return found;
    }
    ArrayList<TextView> texts(String part) { return texts(a.getWindow().getDecorView(), part); }
    /**
     * Clicks the first TextView whose whole text equals label, then idles; get() throws when none
     * matches, which fails the test.
     */
    void click(View root, String label) { texts(root, label).stream().filter(view -> view.getText().toString().equals(label)).findFirst().get().performClick(); idle(0); }
    void click(String label) { click(a.getWindow().getDecorView(), label); }
    /**
     * The notification posted under PostingService.NOTIFICATION; it is null once removed.
     */
    Notification notification() { return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(PostingService.NOTIFICATION); }
    /**
     * Takes the next queued start intent. The first call creates the service and delivers it with
     * start id 1; later calls deliver to the same instance with start id 2.
     */
    void startService() { service = service == null ? Robolectric.buildService(PostingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1) : service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2); }

    /**
     * A full run posts to both bands. Each result is confirmed with its band's post URL, and the
     * chooser receives both stored photos in order. The end report, the last-result line, the
     * notification and the band list all show 2 of 2.
     */
    @Test public void runPostsTheTextAndPhotosToEachCheckedBandAndConfirmsEachPost() throws Exception {
        // Pressing start queues the service start that startService delivers; the wake lock is
        // held once it runs.
        click("시작"); startService();
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // play runs until the engine stops or pauses.
        play("-");
        JSONArray results = a.store.array("results");
        assertEquals(2, results.length());
        for (int i = 0; i < 2; i++) { JSONObject record = results.getJSONObject(i);
            assertEquals("confirmed", record.getString("state")); assertEquals("https://www.band.us/band/" + record.getString("bandId") + "/post/7", record.getString("url")); }
        String asked = web.getLastEvaluatedJavascript();
        // Cuts the data JSON out of the last script, between "data=" and ";const network". Its
        // body is the post body followed by a blank line and two appended footer lines.
        assertEquals("모집 안내\n둘째 줄\n\n구인구직은 예시잡\nhttps://jobs.example", new JSONObject(asked.substring(asked.indexOf("data=") + 5, asked.indexOf(";const network"))).getString("body"));
        // handed must hold the URIs of the post's stored photo files, in the order they were
        // imported.
        assertArrayEquals(new Uri[] {PhotoProvider.uri(a.store.array("posts").getJSONObject(0).getJSONArray("photos").getJSONObject(0).getString("file")),
            PhotoProvider.uri(a.store.array("posts").getJSONObject(0).getJSONArray("photos").getJSONObject(1).getString("file"))}, handed);
        assertEquals("작업 종료 · 실제 등록 확인 2건\n완료 2/2 · 실패 0 · 확인 필요 0", texts("작업 종료").get(0).getText().toString());
        assertTrue(a.lastResult.getText().toString().startsWith("등록 확인 · "));
        assertEquals("BAND DESK · 완료 2/2", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("작업 종료 · 실제 등록 확인 2건", notification().extras.getString(Notification.EXTRA_TEXT));
        // Half a second after the run ends, the wake lock is released and the service has stopped
        // itself.
        idle(500);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld()); assertTrue(shadowOf(service.get()).isStoppedBySelf());
        click("밴드");
        // In the band list, each of the two bands shows the confirmed label in the colour
        // 0xFF15803D.
        assertEquals(2, texts("등록 확인").stream().filter(view -> view.getText().toString().equals("등록 확인") && view.getCurrentTextColor() == 0xFF15803D).count());
    }

    /**
     * With a single-file chooser, the app calls back with null rather than a URI array. Every band
     * fails with file_input_single, and the failure report waits for the desk to come back.
     */
    @Test public void aStepFailureIsRecordedForItsBandAndItsReportShowsWhenTheDeskComesBack() throws Exception {
        chooserMode = FileChooserParams.MODE_OPEN; handed = new Uri[0];
        click("시작"); play("-");
        // handed was set to an empty array before the run, so null here means the callback was
        // called with null.
        assertNull(handed);
        for (JSONObject record : session.engine.runRecords) { assertEquals("failed", record.getString("state")); assertEquals("file_input_single", record.getString("code")); }
        assertEquals("작업 종료 · 실제 등록 확인 0건\n완료 0/2 · 실패 2 · 확인 필요 0", texts("작업 종료").get(0).getText().toString());
        // The report is not shown while the desk stays in front; the pause and resume below bring
        // it up.
        assertFalse(a.failure.showing());
        click("밴드");
        assertEquals(2, texts("실패 · [사진 선택 창] 여러 사진을 받을 수 없는 첨부창입니다").size());
        desk.pause().resume();
        View report = a.failure.dialog.getWindow().getDecorView();
        assertEquals("게시 실패 상세", texts(report, "게시 실패 상세").get(0).getText().toString());
        assertEquals(1, texts(report, "확인된 현상 · 여러 사진을 받을 수 없는 첨부창입니다").size());
        click(report, "내용 복사");
        assertTrue(a.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString().contains("여러 사진을 받을 수 없는 첨부창입니다"));
        // Closing the report and then returning again does not bring it back, so it is shown once.
        click(report, "닫기"); desk.pause().resume();
        assertFalse(a.failure.showing());
    }

    @Test public void pauseHoldsTheRunResumeGoesOnAndStopAfterPublishingLeavesItUncertain() throws Exception {
        // Only band 101 stays checked. login_required on the first command pauses the run with a
        // pause-cause report. A confirm answer of waiting keeps the post from ever confirming.
        a.store.array("bands").getJSONObject(1).put("checked", false); page.put("inspect_session", "{state:'login_required'}"); page.put("confirm", "{state:'waiting'}");
        click("시작"); play("-");
        assertTrue(a.failure.showing());
        View report = a.failure.dialog.getWindow().getDecorView();
        assertEquals("작업 일시정지 원인", texts(report, "작업 일시정지 원인").get(0).getText().toString());
        click(report, "닫기");
        // The session is now answered as ready, and continue resumes the run until a record
        // reaches preparing.
        page.put("inspect_session", "{state:'session_ready'}"); click("계속"); play("preparing");
        click("일시정지");
        // After pausing, 100 seconds of looper time pass and the last evaluated script is the same
        // object, so nothing new was evaluated.
        String asked = web.getLastEvaluatedJavascript(); idle(100_000);
        assertSame(asked, web.getLastEvaluatedJavascript());
        assertEquals(1, texts("일시정지했습니다 · 계속을 눌러 이어가기").size()); assertEquals(1, texts("일시정지 · 현재 1/1").size());
        // With confirm still answering waiting, the record stops at submitting.
        click("계속"); play("submitting");
        assertEquals("submitting", session.engine.record.getString("state"));
        // Stopping after the submit leaves that record uncertain rather than failed.
        click("종료");
        assertEquals("uncertain", session.engine.record.getString("state"));
        assertEquals(1, texts("작업을 종료했습니다.").size());
        click("밴드");
        assertEquals(1, texts("확인 필요 · 게시 요청 뒤 작업이 종료되었습니다. 실제 글을 확인해주세요.").size());
        // Starting again sends nothing. The engine stays inactive, and the latest dialog says
        // items with uncertain earlier results were not resent.
        click("실행"); click("시작");
        assertFalse(session.engine.active);
        assertEquals(1, texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "이전 게시 결과가 불확실한 항목은 다시 전송하지 않았습니다.").size());
    }

    /**
     * Leaving mid-run moves the web view into the service's presentation. The notification's first
     * action pauses the run and drops the wake lock. Coming back puts the page in the mini window,
     * and its minus button detaches it. The second action ends the run, stops the service and
     * removes the notification.
     */
    @Test public void leavingDuringARunKeepsThePageInTheServiceWhoseNotificationPausesAndStops() throws Exception {
        click("시작"); startService(); play("preparing");
        // Stopping the activity queues another service start, which is delivered here.
        desk.pause().stop(); startService();
        // The web view's parent is the presentation's content view, so the page stays attached
        // while the desk is stopped.
        assertSame(service.get().presentation.findViewById(android.R.id.content), session.web.getParent());
        play("submitting");
        Notification shown = notification();
        assertEquals("일시정지", shown.actions[0].title); assertEquals("종료", shown.actions[1].title);
        // Sending the pause PendingIntent queues a service start, which startService then
        // delivers.
        shown.actions[0].actionIntent.send(); idle(0); startService();
        assertTrue(session.engine.paused); assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(notification().extras.getString(Notification.EXTRA_TEXT).startsWith("알림에서 일시정지했습니다"));
        desk.restart().resume();
        // After the restart the presentation is cleared and the page sits in the mini window's
        // host.
        assertNull(service.get().presentation); assertSame(a.mini.host, session.web.getParent());
        // The full-width minus button closes the mini window and leaves the web view with no
        // parent.
        click(a.mini.dialog.getWindow().getDecorView(), "－");
        assertNull(a.mini.dialog); assertNull(session.web.getParent());
        // The second action, the stop action, also reaches the service as a start intent.
        notification().actions[1].actionIntent.send(); idle(0); startService();
        assertFalse(session.engine.active); assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notification());
    }

    /**
     * Outside a run on a band page, each chooser request starts an ACTION_GET_CONTENT picker for a
     * result. OK returns the picked URI, cancel returns null, and a multiple pick returns each
     * ClipData URI. On another site the chooser gets null, and no picker starts.
     */
    @Test public void aBandPagesChooserOutsideARunOpensTheSystemPickerAndOtherPagesGetNothing() throws Exception {
        WebViewStub.install();
        // Opens the band window and fires the page callbacks for the URL it loaded.
        click("밴드창"); load();
        Uri photo = Uri.parse("content://media/external/images/media/7");
        for (int result : new int[] {Activity.RESULT_OK, Activity.RESULT_CANCELED}) {
            handed = new Uri[0]; web.getWebChromeClient().onShowFileChooser(session.web, uris -> handed = uris, chooser(FileChooserParams.MODE_OPEN));
            Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
            shadowOf(a).receiveResult(picker, result, new Intent().setData(photo));
            assertArrayEquals(result == Activity.RESULT_OK ? new Uri[] {photo} : null, handed);
        }
        Uri second = Uri.parse("content://media/external/images/media/8");
        web.getWebChromeClient().onShowFileChooser(session.web, uris -> handed = uris, chooser(FileChooserParams.MODE_OPEN_MULTIPLE));
        // A multiple pick arrives as two ClipData items rather than as the intent's data.
        Intent picked = new Intent(); picked.setClipData(ClipData.newRawUri(null, photo)); picked.getClipData().addItem(new ClipData.Item(second));
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {photo, second}, handed);
        // After a non-band site loads and its callbacks fire, the same chooser request is refused.
        session.web.loadUrl("https://example.com/"); load(); handed = new Uri[0];
        web.getWebChromeClient().onShowFileChooser(session.web, uris -> handed = uris, chooser(FileChooserParams.MODE_OPEN));
        assertNull(handed); assertNull(shadowOf(a).getNextStartedActivityForResult());
    }
}
