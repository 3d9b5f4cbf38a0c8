/*
 * Runs the posting engine as a foreground service. It holds a partial wake lock while work runs
 * and shows a progress notification with pause and stop actions. When the app is not on screen, it
 * moves the shared web view onto an offscreen virtual display so the page keeps rendering. State
 * is shared through Session: the service registers itself there, reads progress for the
 * notification and drives session.engine. hideWeb and reveal create and tear down the reader,
 * display and presentation, while release and onDestroy end the service once the engine is idle.
 */
package kr.quaderio.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Presentation;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public final class PostingService extends Service {
    static final String CHANNEL = "posting";
    static final int NOTIFICATION = 17;
    Session session;
    PowerManager.WakeLock wake;
    Presentation presentation;
    VirtualDisplay display;
    ImageReader images;
    long lastUpdate;

    @Override public void onCreate() {
        super.onCreate();
        session = Session.get(this);
        session.service = this;
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "밴드 게시 진행", NotificationManager.IMPORTANCE_LOW));
        wake = getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "QuadeRio:posting");
        // Not reference counted, so one release ends any number of acquire calls.
        wake.setReferenceCounted(false);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "STOP".equals(intent.getAction())) {
            session.engine.stop(true);
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return START_NOT_STICKY;
        }
        if (intent != null && "PAUSE".equals(intent.getAction())) {
            // After pausing, control falls through to startForeground, so the notification is
            // rebuilt with the paused status.
            session.engine.pause("알림에서 일시정지했습니다", false);
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION, notification());
            }
        } catch (RuntimeException error) {
            session.engine.pause("안드로이드의 실행 제한으로 서비스를 시작하지 못했습니다");
            session.message("안드로이드의 실행 제한으로 서비스를 시작하지 못했습니다. 앱을 화면에 연 뒤 확인해주세요.");
            stopSelf();
            return START_NOT_STICKY;
        }
        if (session.engine.active && !session.engine.paused) {
            acquire();
            MainActivity activity = session.activity.get();
            // The web view is moved offscreen only when no activity is showing it in the
            // foreground.
            if (activity == null || !activity.foreground) hideWeb();
        }
        // Not sticky, so a service killed by the system is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    Notification notification() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Distinct request codes 1, 2 and 3 keep the three PendingIntents from replacing one
        // another.
        PendingIntent activity = PendingIntent.getActivity(this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent pause = PendingIntent.getService(this, 2,
                new Intent(this, PostingService.class).setAction("PAUSE"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stop = PendingIntent.getService(this, 3,
                new Intent(this, PostingService.class).setAction("STOP"),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle("BAND DESK · 완료 " + session.completed + "/" + session.total)
                .setContentText(session.status)
                .setStyle(new Notification.BigTextStyle().bigText(session.status + "\n" + session.resultText()))
                .setContentIntent(activity)
                .setOngoing(session.engine.active)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "일시정지", pause).build())
                .addAction(new Notification.Action.Builder(null, "종료", stop).build())
                .build();
    }

    void update(boolean force) {
        // During a run, posts at most once per 2000 ms unless forced: after a post at time t, a call
        // at t+1500 is skipped and one at t+2100 posts. Once the run is over every change posts.
        if (!force && session.engine.active && SystemClock.elapsedRealtime() - lastUpdate < 2000) return;
        lastUpdate = SystemClock.elapsedRealtime();
        getSystemService(NotificationManager.class).notify(NOTIFICATION, notification());
    }

    void acquire() {
        // The lock lapses on its own after 6 hours, 21,600,000 ms, if it is never released.
        if (!wake.isHeld()) wake.acquire(6 * 60 * 60 * 1000L);
    }

    void release() {
        if (wake != null && wake.isHeld()) wake.release();
        // While the engine is still active, only the wake lock is dropped and the service keeps
        // running.
        if (session == null || session.engine.active) return;
        // Stop the service shortly afterwards if the engine is still inactive.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (!session.engine.active) {
                // Detaching leaves the last notification visible after the service stops.
                stopForeground(STOP_FOREGROUND_DETACH);
                stopSelf();
            }
        }, 350);
    }

    boolean hideWeb() {
        try {
            if (presentation != null && presentation.isShowing() && session.web.getParent() != null) {
                // Already showing with the web view attached, so nothing is rebuilt.
                return true;
            }
            // The reader, display and presentation are created once and reused until reveal clears
            // them.
            if (presentation == null) {
                // Drain frames from the offscreen surface so the virtual display keeps rendering.
                images = ImageReader.newInstance(MiniGeometry.WIDTH, MiniGeometry.HEIGHT,
                        PixelFormat.RGBA_8888, 2);
                images.setOnImageAvailableListener(reader -> {
                    try {
                        Image image = reader.acquireLatestImage();
                        if (image != null) image.close();
                    } catch (IllegalStateException ignored) {}
                }, new Handler(Looper.getMainLooper()));
                // Own-content-only means the display shows just this app's windows and mirrors no
                // other screen, and the presentation flag lets a Presentation be placed on it.
                display = getSystemService(DisplayManager.class).createVirtualDisplay(
                        "BAND DESK private browser", MiniGeometry.WIDTH, MiniGeometry.HEIGHT,
                        DisplayMetrics.DENSITY_DEFAULT, images.getSurface(),
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
                                | DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION);
                if (display == null) throw new IllegalStateException();
                presentation = new Presentation(this, display.getDisplay());
                // The window takes no touches or focus, so nothing on the hidden display receives
                // input.
                presentation.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
            // The web view can have only one parent, so it is taken off its current one before its
            // context is switched and it is placed here.
            session.detachWeb();
            session.webContext.setBaseContext(presentation.getContext());
            presentation.setContentView(session.web);
            presentation.show();
            presentation.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT);
            // Resumes the web view so its processing continues on the hidden display.
            session.web.onResume();
            return true;
        } catch (Exception error) {
            // Any failure pauses the engine rather than leaving it running without a rendered
            // page.
            session.engine.pause("백그라운드 밴드 화면을 준비하지 못했습니다");
            return false;
        }
    }

    void reveal() {
        if (presentation != null) {
            // The web view is detached before the presentation is dismissed, so it is free to be
            // placed back in the activity.
            session.detachWeb();
            presentation.dismiss();
            presentation = null;
        }
        if (display != null) {
            // The display is released before the reader whose surface it draws into is closed.
            display.release();
            display = null;
        }
        if (images != null) {
            images.close();
            images = null;
        }
    }

    @Override public void onTimeout(int startId, int type) {
        // Called when the system's time limit for this foreground service type is reached: work is
        // paused, the lock dropped and a final notification shown before stopping.
        session.engine.pause("안드로이드의 백그라운드 실행 제한 시간에 도달했습니다");
        release();
        update(true);
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override public void onDestroy() {
        release();
        reveal();
        // Clears the back reference only if it still points here, so a newer service instance
        // stays registered.
        if (session.service == this) session.service = null;
        super.onDestroy();
    }
}
