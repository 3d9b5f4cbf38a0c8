/*
 * Classifies URLs by host for the embedded browser. host returns a lowercased host only for https
 * URLs without user info on the default port, and "" otherwise; the other checks compare that host
 * with fixed lists or build https URLs from it.
 */
package kr.quaderio.mobile;

import java.net.URI;
import java.util.Locale;

final class AuthPolicy {
    static String host(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getUserInfo() != null) return "";
            int port = uri.getPort();
            if (port != -1 && port != 443) return "";
            String host = uri.getHost();
            return host == null ? "" : host.toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            return "";
        }
    }

    static boolean identity(String value) {
        String h = host(value);
        return h.equals("auth.band.us") || h.equals("nid.naver.com")
                || h.equals("captcha.naver.com") || h.equals("ncaptcha.naver.com");
    }

    static boolean band(String value) {
        String h = host(value);
        return h.equals("www.band.us") || h.equals("band.us");
    }

    static boolean home(String value) {
        try {
            if (!band(value)) return false;
            String path = new URI(value).getPath();
            return path == null || path.isEmpty() || path.equals("/")
                    || path.equals("/home") || path.equals("/my/bands");
        } catch (Exception e) {
            return false;
        }
    }

    static String homeUrl(String value) {
        return band(value) ? "https://" + host(value) + "/" : "https://www.band.us/";
    }

    static String bandReturn(String value) {
        try {
            if (!band(value)) return "";
            String path = new URI(value).getPath();
            return "https://" + host(value) + (path == null || path.isEmpty() ? "/" : path);
        } catch (Exception e) {
            return "";
        }
    }

    static boolean popup(String url, boolean gesture, boolean dialog, boolean docked) {
        return identity(url) && gesture && dialog && !docked;
    }

    static boolean navigation(String url, boolean main) {
        // The about: URLs pass only in subframes, when main is false.
        return !host(url).isEmpty() || (!main && ("about:blank".equals(url) || "about:srcdoc".equals(url)));
    }
}
