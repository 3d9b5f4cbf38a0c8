/*
 * Stand-in for the official BAND app (package com.nhn.android.band), which cannot be had here.
 * install() registers it in Robolectric's ShadowPackageManager as a phone with it installed would
 * show it to NativeBand: a launcher activity (NativeBand.login), a share activity taking
 * ACTION_SEND / ACTION_SEND_MULTIPLE of images, and a post activity taking ACTION_VIEW of
 * bandapp://create/post (the text-only NativeBand.share). Call it again after each reset of the
 * package manager (each test).
 */
package kr.quaderio.mobile.stubs;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.PatternMatcher;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

public final class BandAppStub {
    public static final String PACKAGE = "com.nhn.android.band";

    public static void install() {
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo(); info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo(); info.applicationInfo.packageName = PACKAGE;
        pm.installPackage(info);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN); launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        accept(pm, "LauncherActivity", launcher);
        IntentFilter share = new IntentFilter(Intent.ACTION_SEND); share.addAction(Intent.ACTION_SEND_MULTIPLE); share.addCategory(Intent.CATEGORY_DEFAULT);
        try { share.addDataType("image/*"); } catch (IntentFilter.MalformedMimeTypeException e) { throw new IllegalStateException(e); }
        accept(pm, "ShareActivity", share);
        IntentFilter post = new IntentFilter(Intent.ACTION_VIEW); post.addCategory(Intent.CATEGORY_DEFAULT); post.addCategory(Intent.CATEGORY_BROWSABLE);
        post.addDataScheme("bandapp"); post.addDataAuthority("create", null); post.addDataPath("/post", PatternMatcher.PATTERN_LITERAL);
        accept(pm, "PostActivity", post);
    }

    static void accept(ShadowPackageManager pm, String activity, IntentFilter filter) {
        ComponentName name = new ComponentName(PACKAGE, PACKAGE + "." + activity);
        pm.addActivityIfNotPresent(name); pm.addIntentFilterForActivity(name, filter);
    }
}
