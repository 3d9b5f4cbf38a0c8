/*
 * Decides, for each web-view navigation, whether to let it proceed, to reload a plain HTTP address
 * on a listed host as HTTPS, or to block it, and reports outcomes through a Sink. route is the
 * entry point: it builds a label from window kind, frame, method and origin, then consults
 * upgrade, officialHttps and AuthPolicy.navigation in turn. Each instance keeps state across calls
 * (a sliding window of upgrade times, a running upgrade count, the last blocked label and a short
 * history), which diagnostic renders as text.
 */
package kr.quaderio.mobile;

import java.net.URI;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

// Navigation decisions, redirect accounting and diagnostic formatting for the web views.
final class WebNavigation {
    /**
     * route calls message with an empty string immediately before loadSecure, so a sink can use
     * that call to clear an earlier notice.
     */
    interface Sink {
        void message(String text);
        void loadSecure(String url);
    }

    static final Set<String> OFFICIAL = new HashSet<>(Arrays.asList(
        "band.us", "www.band.us", "auth.band.us",
        "nid.naver.com", "captcha.naver.com", "ncaptcha.naver.com",
        "naver.com", "www.naver.com", "m.naver.com"));

    /**
     * Values of route's now argument for recent upgrades, oldest first; route prunes and caps this
     * queue.
     */
    final ArrayDeque<Long> upgrades = new ArrayDeque<>();
    final ArrayDeque<String> history = new ArrayDeque<>();
    int upgradeCount;
    String lastBlocked = "";

    static URI parse(String value) {
        // Any parse exception becomes null, so callers treat unparseable and null input the same
        // way.
        try { return value == null ? null : new URI(value); }
        catch (Exception ignored) { return null; }
    }

    static String hostname(URI value) {
        return value == null || value.getHost() == null ? "" : value.getHost().toLowerCase(Locale.ROOT);
    }

    /**
     * Only the host from AuthPolicy.host is tested against OFFICIAL; the scheme is not examined
     * here.
     */
    static boolean officialHttps(String value) { return OFFICIAL.contains(AuthPolicy.host(value)); }

    static boolean isHttp(URI value) {
        return value != null && "http".equalsIgnoreCase(value.getScheme());
    }

    // Only plain HTTP URLs on official hosts with the default port are rewritten to HTTPS;
    // anything else yields an empty string.
    static String upgrade(String value) {
        URI url = parse(value);
        if (!isHttp(url)) return "";
        // An opaque URI has no host, and any user-info part means the address is never rewritten.
        if (url.isOpaque() || url.getRawUserInfo() != null || !OFFICIAL.contains(hostname(url))) return "";
        // For example, port 8080 gives "", while an explicit :80 passes and is dropped from the
        // HTTPS result.
        if (url.getPort() != -1 && url.getPort() != 80) return "";
        // raw components are recombined unchanged
        String path = url.getRawPath();
        return "https://" + hostname(url) + (path == null || path.isEmpty() ? "/" : path)
            + (url.getRawQuery() == null ? "" : "?" + url.getRawQuery())
            + (url.getRawFragment() == null ? "" : "#" + url.getRawFragment());
    }

    /**
     * Keeps only scheme, host and port, so paths, queries and credentials never reach labels or
     * history.
     */
    static String origin(String value) {
        URI target = parse(value);
        if (target == null) return "주소 형식 확인 불가";
        String scheme = target.getScheme() == null ? "unknown" : target.getScheme().toLowerCase(Locale.ROOT);
        // Any scheme that fails the pattern is reported as "unknown", which caps its length at 25
        // characters.
        if (!scheme.matches("[a-z][a-z0-9+.-]{0,24}")) scheme = "unknown";
        String host = hostname(target);
        return scheme + (host.isEmpty() ? " (호스트 없음)" : "://" + host + (target.getPort() == -1 ? "" : ":" + target.getPort()));
    }

    /** Keeps only the last eight entries. */
    void record(String category) {
        history.addLast(category);
        while (history.size() > 8) history.removeFirst();
    }

    String diagnostic() {
        return "HTTP → HTTPS 처리: " + upgradeCount + "회\n"
            + "최근 차단: " + (lastBlocked.isEmpty() ? "없음" : lastBlocked) + "\n"
            + "최근 주소 처리 (경로·쿼리·인증값 제외):\n"
            + (history.isEmpty() ? "기록 없음" : String.join("\n", history));
    }

    boolean block(String target, String reason, boolean notify, Sink sink) {
        // Always returns true, so route can return the result directly as handled.
        lastBlocked = target;
        record("차단 · " + target);
        if (notify) sink.message(reason + "\n대상: " + target);
        return true;
    }

    // True means Android must not proceed with its default navigation handling.
    boolean route(String source, String targetText, String methodText, boolean mainFrame, boolean authWindow, long now, Sink sink) {
        String method = methodText == null ? "UNKNOWN" : methodText.toUpperCase(Locale.ROOT);
        // A null method, or one that is not one to ten letters, becomes UNKNOWN.
        if (!method.matches("[A-Z]{1,10}")) method = "UNKNOWN";
        String label = (authWindow ? "인증 창" : "BAND 창") + " · " + (mainFrame ? "전체 화면" : "하위 화면")
            + " · " + method + " · " + origin(targetText);
        if (isHttp(parse(targetText))) {
            // Every HTTP branch returns true; subframe HTTP is blocked without notifying the user.
            if (!mainFrame) {
                return block(label, "하위 화면의 HTTP 연결을 허용하지 않았습니다.", false, sink);
            }
            if (!"GET".equals(method)) {
                // Only GET requests are retried over HTTPS.
                return block(label, "본문이 있는 HTTP 요청을 임의로 다시 보내지 않았습니다. 원래 로그인 화면을 유지합니다.", true, sink);
            }
            String secure = upgrade(targetText);
            // The page being left must itself be on a listed host.
            if (secure.isEmpty() || !officialHttps(source)) return block(label, "공식 로그인 연결로 확인되지 않은 HTTP 주소입니다. 현재 화면을 유지합니다.", true, sink);
            // At most six upgrades within 15 seconds; stale or future timestamps are discarded.
            while (!upgrades.isEmpty() && (now < upgrades.peekFirst() || now - upgrades.peekFirst() >= 15_000L)) upgrades.removeFirst();
            if (upgrades.size() >= 6) return block(label, "HTTP와 HTTPS 사이의 반복 이동을 중단했습니다. 로그인 화면의 진단을 확인해주세요.", true, sink);
            upgrades.addLast(now);
            upgradeCount++;
            record("HTTPS로 연결 · " + label);
            sink.message("");
            sink.loadSecure(secure);
            return true;
        }
        // about:blank is the only target an auth window may open off the listed hosts.
        if (authWindow && mainFrame && !"about:blank".equals(targetText) && !officialHttps(targetText)) {
            return block(label, "인증 창에서 공식 로그인 사이트 밖으로 이동하는 요청을 열지 않았습니다.", true, sink);
        }
        // Notification happens only for main-frame targets; subframe rejections are recorded
        // silently.
        if (!AuthPolicy.navigation(targetText, mainFrame && !authWindow)) {
            return block(label, "이 연결 형식을 처리하지 못했습니다. 현재 화면을 유지하며 로그인 진단에 대상 정보를 기록했습니다.", mainFrame, sink);
        }
        // Allowed subframe navigations are not recorded.
        if (mainFrame) record("연결 · " + label);
        return false;
    }
}
