/*
 * Holds the single process-wide app state: the persisted JSON store, one long-lived WebView with
 * its bridge, the posting and login controllers, and the status counters that the activity and the
 * foreground service read. `get` creates it with the application context on first use. The
 * constructor marks interrupted submissions as uncertain and saves them, then builds and
 * configures the WebView before creating the bridge, the engine and the login controller. UI
 * callbacks go through a weak activity reference and are skipped when the activity is gone or, for
 * most of them, not in the foreground. Status changes also reach the service. Photo imports copy
 * files on one background thread and merge the results back on the main thread.
 */
package kr.quaderio.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.MutableContextWrapper;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class Session {
    /**
     * Created on the first `get` call and then reused for the rest of the process.
     */
    static Session instance;
    final Context context;
    final Store store;
    final BrowserBridge browser;
    final LoginController login;
    final PostingEngine engine;
    final WebView web;
    final MutableContextWrapper webContext;
    /**
     * Script text loaded once from assets and injected only into band.us pages.
     */
    final String observer;
    final String mobileAgent;
    final String desktopAgent;
    /**
     * A single thread, so queued imports run one at a time; the handler posts their results back
     * to the main thread.
     */
    final ExecutorService photoIO = Executors.newSingleThreadExecutor();
    final Handler photoHandler = new Handler(Looper.getMainLooper());
    PostingService service;
    /**
     * Starts empty, so every UI callback is skipped until an activity sets this reference.
     */
    WeakReference<MainActivity> activity = new WeakReference<>(null);
    boolean loading;
    /**
     * Included in failure diagnostics captured by `report`.
     */
    String browserError = "";
    String status = "밴드에 로그인한 뒤 가입 밴드를 불러오세요.";
    /**
     * Always written together by `status`.
     */
    int completed, total, failed, unknown;
    /**
     * Stops a second import from starting while one is still in flight.
     */
    boolean photosImporting;
    String photoNote = "";

    static Session get(Context context) {
        // Passing the application context means the singleton never holds an activity.
        if (instance == null) instance = new Session(context.getApplicationContext());
        return instance;
    }

    Session(Context app) {
        context = app;
        store = new Store(app);
        observer = store.asset("mobile-observer.js");
        JSONArray results = store.array("results");
        for (int i = 0; i < results.length(); i++) {
            JSONObject item = results.optJSONObject(i);
            // A result still in "submitting" state when the process died can't be known to have
            // posted, so it becomes "uncertain" with a reason, and the change is saved at once.
            if ("submitting".equals(item.optString("state"))) {
                Store.put(item, "state", "uncertain");
                Store.put(item, "reason", "앱이 종료되어 이전 게시 결과 확인이 필요합니다.");
            }
        }
        store.save();
        // The wrapper lets the WebView be rebased onto another context while it is shown;
        // `detachWeb` points it back at the application context.
        webContext = new MutableContextWrapper(app);
        web = new BandWebView(webContext, this);
        // The default agent is read before `configure` overrides it. For example, "Mozilla/5.0
        // (Linux; Android N; wv) … Mobile Safari/…" loses "; wv" and " Mobile", and its platform
        // group becomes "(X11; Linux x86_64)".
        mobileAgent = WebSettings.getDefaultUserAgent(app);
        // Desktop user agent derived from the WebView's default mobile one.
        desktopAgent = mobileAgent.replace("; wv", "").replace(" Mobile", "")
                .replaceFirst("\\(Linux; Android[^)]*\\)", "(X11; Linux x86_64)");
        configure(web, desktopAgent);
        browser = new BrowserBridge(this);
        browser.install(web, false);
        engine = new PostingEngine(this);
        login = new LoginController(this);
        web.loadUrl("about:blank");
    }

    /**
     * Applies one settings profile to whatever view it is given. Multiple windows are supported,
     * but scripts can't open them automatically. Cookies, including third-party cookies for this
     * view, are accepted.
     */
    void configure(WebView view, String userAgent) {
        WebSettings s = view.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUserAgentString(userAgent);
        view.setFocusable(true);
        view.setFocusableInTouchMode(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(view, true);
    }

    void desktop() {
        persistCookies();
    }

    /**
     * Flushing writes in-memory cookies to storage, so a login survives the process being killed.
     */
    void persistCookies() {
        CookieManager.getInstance().flush();
    }

    /**
     * While a bridge popup is open, the login flow works in the popup and reads its loading flag;
     * otherwise it uses the main view.
     */
    WebView loginView() { return browser.popup != null ? browser.popup : web; }

    boolean loginPopupOpen() { return browser.popup != null; }

    boolean loginLoading() { return browser.popup != null ? browser.popupLoading : loading; }

    void openBandWindow() {
        MainActivity current = activity.get();
        if (current != null && current.foreground) current.openBandWindow();
    }

    /**
     * Runs only when the main view's current URL passes `isBandOrigin`.
     */
    void injectObserver() {
        if (isBandOrigin()) web.evaluateJavascript(observer, null);
    }

    boolean isBandOrigin() {
        try {
            Uri uri = Uri.parse(web.getUrl());
            return "https".equals(uri.getScheme())
                    && ("www.band.us".equals(uri.getHost()) || "band.us".equals(uri.getHost()));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Stores the text and counters, repaints the activity if one exists, and pushes the change to
     * the running service.
     */
    void status(String value, int progress, int totalCount, int failCount, int uncertainCount) {
        status = value;
        completed = progress;
        total = totalCount;
        failed = failCount;
        unknown = uncertainCount;
        MainActivity current = activity.get();
        if (current != null) current.paintStatus();
        if (service != null) service.update(false);
    }

    /**
     * An issue result gets a diagnostic holding the current host, the last browser error and a
     * device string. The diagnostic is attached to the result and remembered in the data, and a
     * copy of the result becomes `lastResult`. If saving fails, the exception is rethrown only
     * when there is no diagnostic; otherwise the diagnostic gets a warning asking the user to
     * capture the screen. The failure dialog is shown only for diagnostic states other than
     * "uncertain" and "failed", and it receives a copy so later edits can't change what it shows.
     */
    void report(JSONObject result) {
        JSONObject diagnostic = FailureReport.isIssue(result)
                ? FailureReport.capture(result, AuthPolicy.host(web.getUrl()), browserError,
                Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE)
                : null;
        if (diagnostic != null) Store.put(result, "failureReport", diagnostic);
        if (diagnostic != null) FailureReport.remember(store.data, diagnostic);
        Store.put(store.data, "lastResult", Store.copy(result));
        try {
            store.save();
        } catch (RuntimeException storageFailure) {
            if (diagnostic == null) throw storageFailure;
            Store.put(diagnostic, "storageWarning", "기록을 저장하지 못했습니다. 이 화면을 캡처해주세요.");
            Store.put(diagnostic, "reason", diagnostic.optString("reason")
                    + "\n기록 저장 실패: 이 화면을 캡처해주세요.");
        }
        MainActivity current = activity.get();
        if (current != null) {
            current.paintLastResult();
            if (diagnostic != null) {
                String type = diagnostic.optString("state");
                if (!"uncertain".equals(type) && !"failed".equals(type)) {
                    JSONObject copy = Store.copy(diagnostic);
                    current.handler.post(() -> current.showFailure(copy));
                }
            }
        }
        if (service != null) service.update(true);
    }

    /**
     * Wraps a general, non-band problem as an "error" result under a common-task band name and
     * sends it through `report`.
     */
    void issue(String stage, String code, String reason) {
        JSONObject result = new JSONObject();
        Store.put(result, "state", "error");
        Store.put(result, "bandName", "공통 작업");
        Store.put(result, "stage", stage);
        Store.put(result, "code", code);
        Store.put(result, "reason", reason);
        report(result);
    }

    /**
     * Maps the stored state to a label. Any state other than confirmed, failed or paused, such as
     * "error" or "uncertain", is labelled "확인 필요". Output example: "등록 확인 · name\nstage · reason".
     */
    String resultText() {
        JSONObject last = store.data.optJSONObject("lastResult");
        if (last == null) return "이번 작업 결과 · 아직 등록 확인된 글 없음";
        String state = last.optString("state");
        String label = state.equals("confirmed") ? "등록 확인"
                : state.equals("failed") ? "실패·보류"
                : state.equals("paused") ? "일시정지" : "확인 필요";
        return label + " · " + last.optString("bandName")
                + "\n" + last.optString("stage") + " · " + last.optString("reason");
    }

    /**
     * A foreground activity shows the message directly. Otherwise the message replaces the status
     * text and the service is updated, so it still reaches the user.
     */
    void message(String value) {
        MainActivity current = activity.get();
        if (current != null && current.foreground) current.message(value);
        else {
            status = value;
            if (service != null) service.update(true);
        }
    }

    void showTab(int index) {
        MainActivity current = activity.get();
        if (current != null && current.foreground) current.showTab(index);
    }

    /**
     * Imported photos live under files/photos, named by the photo's "file" field.
     */
    File photoFile(JSONObject photo) {
        return new File(new File(context.getFilesDir(), "photos"), photo.optString("file"));
    }

    /**
     * Does nothing when no service is running.
     */
    void keepAwake(boolean active) {
        if (service == null) return;
        if (active) service.acquire();
        else service.release();
    }

    /**
     * Removes the view from its parent, resets the scale and pivot changes made while it was
     * shown, and rebases its context onto the application context so it stops referring to an
     * activity.
     */
    void detachWeb() {
        if (web.getParent() instanceof ViewGroup)
            ((ViewGroup) web.getParent()).removeView(web);
        web.setScaleX(1f);
        web.setScaleY(1f);
        web.setPivotX(0f);
        web.setPivotY(0f);
        webContext.setBaseContext(context);
    }

    /**
     * Works on a snapshot of the composer, with room for 20 photos minus those already attached.
     * With 17 attached, 3 are copied; the fourth URI adds one rejection and stops the loop. A
     * persistable read grant is taken only when the caller's mask allows it, and it is released in
     * `finally` once the copy is done. An IOException message becomes the reason; other errors get
     * a generic reason, numbered from 1.
     */
    void importPhotos(ArrayList<Uri> uris, JSONObject composer, int permissionMask) {
        if (photosImporting) return;
        photosImporting = true;
        photoNote = "사진을 가져오는 중…";
        JSONObject base = PostLibrary.copy(composer);
        int available = 20 - PostLibrary.photos(base.optJSONArray("photos")).length();
        photoIO.execute(() -> {
            JSONArray imported = new JSONArray();
            ArrayList<String> rejected = new ArrayList<>();
            for (int i = 0; i < uris.size(); i++) {
                Uri uri = uris.get(i);
                boolean persistent = false;
                try {
                    if (imported.length() >= available) {
                        rejected.add("한 글에 사진은 최대 20장입니다");
                        break;
                    }
                    persistent = (permissionMask & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                            != 0 && tryPersistablePermission(uri);
                    imported.put(PhotoImporter.copy(context, uri));
                } catch (Exception error) {
                    String reason = error instanceof IOException ? error.getMessage()
                            : "사진 접근 권한 또는 파일 형식을 확인해주세요";
                    rejected.add((i + 1) + "번째 사진: " + reason);
                } finally {
                    if (persistent) {
                        try {
                            context.getContentResolver().releasePersistableUriPermission(
                                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (RuntimeException ignored) {
                        }
                    }
                }
            }
            // On the main thread, the activity's draft is flushed before appending, so the library
            // merges into the latest text. The pending draft marker is cleared and the data saved.
            // The note shows only the first rejection, while the issue report lists all of them.
            // The busy flag is cleared even when saving fails.
            photoHandler.post(() -> {
                try {
                    MainActivity current = activity.get();
                    if (current != null) current.flushDraft();
                    PostLibrary library = new PostLibrary(store.data);
                    int count = library.append(base, imported);
                    if (current != null) current.acceptImportedPhotos(base.optString("id"));
                    store.data.remove("pendingPhotoDraft");
                    store.save();
                    photoNote = count + "장 저장됨"
                            + (rejected.isEmpty() ? "" : " · " + rejected.get(0));
                } catch (RuntimeException saveFailure) {
                    photoNote = "사진 저장 실패 · 휴대폰 저장 공간을 확인해주세요";
                } finally {
                    photosImporting = false;
                }
                MainActivity current = activity.get();
                if (current != null && current.foreground)
                    current.photosReady(base.optString("id"));
                if (!rejected.isEmpty() || photoNote.contains("실패"))
                    issue("사진 가져오기", "photo_import_failed", photoNote
                            + (rejected.isEmpty() ? "" : "\n" + TextUtils.join("\n", rejected)));
            });
        });
    }

    /**
     * Returns whether the grant was taken; when it wasn't, the import relies on the temporary
     * grant alone.
     */
    private boolean tryPersistablePermission(Uri uri) {
        try {
            context.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Android may refuse to start a foreground service while the app is in the background; that
     * failure becomes a user message instead of a crash.
     */
    void startService() {
        try {
            context.startForegroundService(new Intent(context, PostingService.class));
        } catch (RuntimeException rejected) {
            message("안드로이드에서 실행 서비스 시작을 허용하지 않았습니다. 앱을 화면에 연 뒤 다시 시작해주세요.");
        }
    }
}
