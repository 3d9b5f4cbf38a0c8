/*
 * The start: Robolectric is the app's Android host. For each MAIN/LAUNCHER entry that the package
 * manager resolves from the manifest, it launches the activity as the launcher does, prints the
 * texts its first screen shows and writes a PNG of that screen to target/start/.
 * Run: mvn -B -q test -Pstart -Dtest=StartApp
 */
package kr.quaderio.mobile.start;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import kr.quaderio.mobile.stubs.AndroidKeyStoreStub;
import kr.quaderio.mobile.stubs.BandAppStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Native graphics mode makes drawing to a Canvas produce real pixels, and the qualifiers fix the
 * screen at 400 by 800 dp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {
    /**
     * Both stubs are installed before any entry launches, so the activities find a keystore and
     * the BAND app.
     */
    @Test public void start() throws Exception {
        AndroidKeyStoreStub.install();
        BandAppStub.install();
        Context context = RuntimeEnvironment.getApplication();
        // Restricting the query to this package lists only the app's own launcher entries.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> entries = context.getPackageManager().queryIntentActivities(launcher, 0);
        File out = new File("target/start");
        out.mkdirs();
        for (ResolveInfo entry : entries) {
            // Copies the launcher intent, names the entry's class and adds the flags a launcher
            // sets for a new task.
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            // The activity class is loaded by the name the package manager resolved; setup() takes
            // it through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            // Runs the work posted during startup so the first screen is complete before it is
            // read.
            ShadowLooper.idleMainLooper();
            String name = entry.activityInfo.name.substring(entry.activityInfo.name.lastIndexOf('.') + 1);
            System.out.println("== " + entry.loadLabel(context.getPackageManager()) + " (" + name + ")");
            View screen = activity.getWindow().getDecorView();
            // getLatestDialog may belong to an earlier entry. The dialog is used only if it is
            // showing and its context unwraps to this activity.
            Dialog dialog = ShadowDialog.getLatestDialog();
            // A dialog that covers the screen (the licence gate) is what the user sees.
            if (dialog != null && dialog.isShowing() && unwrap(dialog.getContext()) == activity) screen = dialog.getWindow().getDecorView();
            print(screen, "  ");
            // Math.max keeps a zero-sized view at a 1x1 bitmap, because createBitmap rejects zero
            // dimensions.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File(out, name + ".png");
            // PNG is lossless, so the quality value has no effect; try-with-resources closes the
            // file.
            try (FileOutputStream file = new FileOutputStream(png)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, file); }
            System.out.println("  screenshot: " + png.getPath());
        }
    }

    /**
     * Peels ContextWrapper layers until it reaches an Activity or a context that is not a wrapper.
     * The Activity test is needed because Activity is itself a ContextWrapper.
     */
    static Context unwrap(Context context) {
        while (context instanceof android.content.ContextWrapper && !(context instanceof Activity)) context = ((android.content.ContextWrapper) context).getBaseContext();
        return context;
    }

    /**
     * Walks visible views depth first, all at one indent. An invisible or gone view skips its
     * whole subtree, a web view prints its URL, and a non-empty text prints as shown.
     */
    static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof WebView) System.out.println(indent + "[web page] " + ((WebView) view).getUrl());
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println(indent + ((TextView) view).getText());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent);
    }
}
