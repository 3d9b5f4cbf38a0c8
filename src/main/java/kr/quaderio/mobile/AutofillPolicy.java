/*
 * Decides which fields autofill may fill and with what. allowed limits filling to one app package
 * for native views, and to https pages on two login hosts inside that app or two browsers. role
 * scores a field from its hint text and input type, and account adapts the stored id for one host.
 */
package kr.quaderio.mobile;

import android.text.InputType;

import java.util.Locale;

final class AutofillPolicy {
    static boolean allowed(String packageName, String webDomain, boolean webUsed, String webScheme) {
        boolean bandApp = NativeBand.PACKAGE.equals(packageName);
        if (!webUsed) return bandApp;
        if (!"https".equalsIgnoreCase(webScheme)) return false;
        boolean browser = bandApp
                || "com.android.chrome".equals(packageName)
                || "com.sec.android.app.sbrowser".equals(packageName);
        boolean nid = "nid.naver.com".equalsIgnoreCase(webDomain);
        boolean band = "auth.band.us".equalsIgnoreCase(webDomain);
        return browser && (nid || band);
    }

    static int role(String text, int inputType) {
        String value = text == null ? "" : text.toLowerCase(Locale.ROOT);
        // Role 0 means skip, 1 username and 2 password; the one-time code, captcha and new or
        // confirm password check runs first, so "confirm password" gives 0 even in a password-type
        // field.
        if (value.matches(".*(captcha|otp|one.?time|verification|인증|보안문자|"
                + "new.?password|confirm.?password|비밀번호.*확인|새.*비밀번호).*")) return 0;
        int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD))
            return 2;
        // The bare token "pw" must sit between start, end, spaces or underscores, so "user_pw"
        // matches but "pwd" does not.
        if (value.matches(".*(password|current-password|비밀번호|(^|[ _])pw([ _]|$)).*")) return 2;
        if (variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS))
            return 1;
        if (value.matches(".*(username|email|e-mail|이메일|아이디|login.?id|user.?id|(^|[ _])id([ _]|$)).*"))
            return 1;
        return 0;
    }

    static String account(String value, String webDomain) {
        if ("nid.naver.com".equalsIgnoreCase(webDomain) && value.endsWith("@naver.com")) {
            // On nid.naver.com, fill the ID without the @naver.com suffix.
            return value.substring(0, value.length() - 10);
        }
        return value;
    }
}
