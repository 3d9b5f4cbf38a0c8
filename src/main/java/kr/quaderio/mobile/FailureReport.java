/*
 * Turns a JSON status object into a redacted failure record, stores it in a rolling history and
 * renders it as readable report text. capture builds the record: free text goes through clean,
 * identifier-like values through code, and only whitelisted primitive fields are copied. remember
 * then appends the record to the settings history. text later reads the stored record back, using
 * label, time, evidence and next to build each section. Every reader uses opt* lookups, so a
 * record with missing fields still renders with defaults instead of throwing.
 */
package kr.quaderio.mobile;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class FailureReport {
    static final String VERSION = "0.4.9";

    /**
     * A null state gives false. A paused state counts as an issue unless showError is explicitly
     * false, because the default is true when the key is absent; any other state value, including
     * an empty one, gives false.
     */
    static boolean isIssue(JSONObject state) {
        if (state == null) return false;
        String value = state.optString("state");
        return value.equals("error") || value.equals("failed") || value.equals("uncertain")
                || (value.equals("paused") && state.optBoolean("showError", true));
    }

    /**
     * Redaction runs before truncation, so the replacement markers count toward the limit. A
     * truncated result is limit plus one characters because of the ellipsis; for example, limit 5
     * turns "abcdefg" into "abcde…". A null value becomes an empty string.
     */
    static String clean(String value, int limit) {
        String result = value == null ? "" : value;
        // URLs are replaced first, so credentials inside a query string disappear along with the
        // whole URL before the key=value rule runs.
        result = result.replaceAll("(?i)https?://[^\\s]+", "[주소 생략]");
        // The key match ignores case and the key is kept. The value up to the next whitespace,
        // comma or semicolon is masked and the separator is normalised to "=", so "token: abc;x"
        // becomes "token=[숨김];x".
        result = result.replaceAll("(?i)(password|passwd|authorization|cookie|access_token|refresh_token|id_token|token|비밀번호)\\s*[:=]\\s*[^\\s,;]+",
                "$1=[숨김]");
        result = result.replaceAll("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}", "[이메일 숨김]");
        // This matches a mobile-style number that starts with 01 and a permitted third digit, with
        // optional space, dot or hyphen separators. The digit lookarounds stop it from masking
        // part of a longer digit run.
        result = result.replaceAll("(?<![0-9])01[016789][- .]?[0-9]{3,4}[- .]?[0-9]{4}(?![0-9])",
                "[전화번호 숨김]");
        // The class intersection removes every control character except newline and tab, so
        // carriage returns are dropped while line structure survives.
        result = result.replaceAll("[\\p{Cc}&&[^\\n\\t]]", "");
        return result.length() > limit ? result.substring(0, limit) + "…" : result;
    }

    /**
     * Only 1 to 100 letters, digits, underscores, dots or hyphens pass. Anything else becomes
     * "unknown", including the empty string that optString returns for a missing key.
     */
    static String code(String value) {
        return value == null || !value.matches("[A-Za-z0-9_.-]{1,100}") ? "unknown" : value;
    }

    /**
     * Only booleans and numbers are copied unchanged, and strings are cleaned to 180 characters.
     * Nested objects, arrays, JSON null and absent names are skipped silently.
     */
    static void primitives(JSONObject source, JSONObject target, String... names) {
        if (source == null) return;
        for (String name : names) {
            Object value = source.opt(name);
            if (value instanceof Boolean || value instanceof Number) Store.put(target, name, value);
            else if (value instanceof String) Store.put(target, name, clean((String)value, 180));
        }
    }

    /**
     * Works from a whitelist. The first entry of each group row names a child object, and the
     * remaining entries are the fields allowed from it. A null source yields an empty object, so
     * capture always stores some diagnostic object.
     */
    static JSONObject safeDiagnostic(JSONObject source) {
        JSONObject out = new JSONObject();
        if (source == null) return out;
        primitives(source, out, "ready", "openers", "editors", "composers", "frames", "inaccessibleFrames",
                "modals", "publishButtons", "recognition", "openerAttempt", "openerClicked", "caret");
        String[][] groups = {
                {"media", "expected", "visible", "rendered", "ignored", "mirrors", "verified", "samePhotos", "busy", "reason"},
                {"attachment", "expected", "previews", "rendered", "ignored", "mirrors", "selected", "enabled", "busy", "clicked", "attempts"},
                {"board", "stage", "options", "scans", "confirmEnabled", "clickObserved", "chosen", "selectionMode", "selectionReason", "attempted"},
                {"comparison", "reason", "actualLength", "expectedLength", "firstDifference", "actualLines", "expectedLines", "onlyLineBreaks"},
                {"body", "characters", "renderedCharacters", "placeholders", "hiddenNodes", "matchesSelected", "hasMedia"},
                {"binding", "reason", "sameToken", "sameBand", "connected", "sameEditor", "submitted"}
        };
        for (String[] group : groups) {
            JSONObject child = source.optJSONObject(group[0]);
            // An absent or non-object child is left out entirely. A present child is written even
            // when none of its allowed fields exist, so it can appear as an empty object.
            if (child == null) continue;
            JSONObject safe = new JSONObject();
            // copyOfRange drops the group name at index 0, so only the field names reach
            // primitives.
            primitives(child, safe, Arrays.copyOfRange(group, 1, group.length));
            Store.put(out, group[0], safe);
        }
        return out;
    }

    /**
     * source must not be null because it is read directly. Each call creates a new random id and a
     * millisecond timestamp, so capturing the same failure twice gives two distinct records.
     */
    static JSONObject capture(JSONObject source, String host, String error, String device) {
        JSONObject out = new JSONObject();
        Store.put(out, "id", UUID.randomUUID().toString());
        Store.put(out, "at", System.currentTimeMillis());
        Store.put(out, "version", VERSION);
        for (String name : new String[] {"state", "stage", "reason", "bandName", "exceptionType"}) {
            // reason gets a 900-character limit because it carries the main explanation; the other
            // text fields get 180.
            Store.put(out, name, clean(source.optString(name), name.equals("reason") ? 900 : 180));
        }
        Store.put(out, "code", code(source.optString("code")));
        Store.put(out, "observedState", code(source.optString("observedState")));
        Store.put(out, "phase", code(source.optString("phase")));
        // A bandId that is not 1 to 30 digits is stored as an empty string, not "unknown" as the
        // code() fields are.
        Store.put(out, "bandId", source.optString("bandId").matches("[0-9]{1,30}")
                ? source.optString("bandId") : "");
        // These fields are copied only when present, and evidence and text test has() on them to
        // decide which lines to print.
        primitives(source, out, "seconds", "targetSeconds", "limitSeconds", "expectedPhotos",
                "writes", "unknownWrites", "responseSeen", "published", "diagnosticAgeSeconds");
        Store.put(out, "diagnostic", safeDiagnostic(source.optJSONObject("diagnostic")));
        Store.put(out, "host", clean(host, 120));
        Store.put(out, "browserError", clean(error, 400));
        Store.put(out, "device", clean(device, 180));
        return out;
    }

    /**
     * Keeps at most 100 reports: the newest 99 old entries plus the new one. With 150 old entries
     * the loop copies indices 51 to 149, which is 99 entries, and the new report makes 100.
     * lastFailure always points at the newest report.
     */
    static void remember(JSONObject settings, JSONObject report) {
        JSONArray old = settings.optJSONArray("failureReports");
        JSONArray values = new JSONArray();
        if (old != null) {
            for (int i = Math.max(0, old.length() - 99); i < old.length(); i++) values.put(old.opt(i));
        }
        values.put(report);
        Store.put(settings, "failureReports", values);
        Store.put(settings, "lastFailure", report);
    }

    /**
     * failed, an empty state and any unrecognised state all fall through to the final generic
     * failure label.
     */
    static String label(JSONObject report) {
        String state = report.optString("state");
        return state.equals("error") ? "작업 오류 상세"
                : state.equals("uncertain") ? "게시 결과 확인 필요"
                : state.equals("paused") ? "작업 일시정지 원인" : "게시 실패 상세";
    }

    /**
     * A missing or non-positive timestamp gives a placeholder. Otherwise the time is formatted
     * without a year in Asia/Seoul whatever the device zone is. A new formatter is built on each
     * call, so no formatter instance is shared between calls.
     */
    static String time(JSONObject report) {
        if (report.optLong("at") <= 0) return "발생 시각 기록 없음";
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm:ss", Locale.KOREA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        return format.format(new Date(report.optLong("at")));
    }

    static String next(JSONObject report) {
        String state = report.optString("state");
        if (state.equals("error")) return "요청한 작업을 완료하지 못했습니다. 위 내용을 확인한 뒤 다시 시도해주세요.";
        if (state.equals("uncertain")) return "전송 여부가 불확실합니다. 실제 밴드 글을 확인하세요. 같은 항목은 자동 재전송하지 않습니다.";
        if (state.equals("paused")) return "현재 작업은 일시정지 상태입니다. 원인을 확인한 뒤 ‘계속’을 누르세요.";
        return "실패 항목은 따로 기록하며, 대기 중인 작업이 있으면 다음 항목으로 진행합니다.";
    }

    /**
     * Adds a line only for data that is present, so a sparse record gives a short block. Note that
     * body reads the "comparison" child. trim removes the final newline. For example,
     * expectedPhotos 3 with media.visible 2 gives "선택 사진 3장 / 작성창 감지 2장".
     */
    static String evidence(JSONObject r) {
        StringBuilder out = new StringBuilder();
        JSONObject diagnostic = r.optJSONObject("diagnostic");
        if (diagnostic == null) diagnostic = new JSONObject();
        JSONObject media = diagnostic.optJSONObject("media");
        JSONObject attachment = diagnostic.optJSONObject("attachment");
        JSONObject body = diagnostic.optJSONObject("comparison");
        if (r.has("expectedPhotos")) {
            out.append("선택 사진 ").append(r.optInt("expectedPhotos")).append("장");
            if (media != null && media.has("visible")) out.append(" / 작성창 감지 ").append(media.optInt("visible")).append("장");
            else out.append(" / 작성창 장수 확인 안 됨");
            out.append('\n');
        }
        if (media != null) out.append("사진 상태: ").append(mediaReason(media.optString("reason"))).append('\n');
        if (attachment != null && attachment.has("enabled")) out.append("첨부하기: ").append(attachment.optBoolean("enabled") ? "활성" : "비활성").append(" · 첨부창 감지 ").append(attachment.optInt("previews")).append("장\n");
        if (body != null) {
            out.append("본문 길이: 저장 ").append(body.optInt("expectedLength")).append(" / 감지 ").append(body.optInt("actualLength")).append("자\n");
        }
        if (r.has("seconds")) out.append("경과 ").append(r.optLong("seconds")).append("초 · 목표 ").append(r.optInt("targetSeconds")).append("초 · 한도 ").append(r.optInt("limitSeconds")).append("초\n");
        // Observation age is reported only when it is above 2 seconds, so fresh screen data adds
        // no line.
        if (r.has("diagnosticAgeSeconds") && r.optLong("diagnosticAgeSeconds") > 2) out.append("화면 정보: 오류 발생 ").append(r.optLong("diagnosticAgeSeconds")).append("초 전 관찰\n");
        if (!r.optString("browserError").isEmpty()) out.append("연결 오류: ").append(r.optString("browserError")).append('\n');
        if (out.length() == 0) out.append("추가 화면 정보가 없어 내부 원인은 확인할 수 없습니다.\n");
        return out.toString().trim();
    }

    /**
     * Known reason codes map to fixed descriptions. An unknown reason passes through code(), so
     * any text outside the identifier pattern prints as "unknown".
     */
    static String mediaReason(String reason) {
        switch (reason) {
            case "ready": return "첨부 확인됨";
            case "count_mismatch": return "선택 장수와 화면 감지 장수가 다름";
            case "identity_changed": return "선택한 사진과 동일한지 확인 안 됨";
            case "publish_disabled": return "게시 버튼 비활성";
            case "upload_busy": return "업로드 진행 중";
            case "": return "상세 상태 확인 안 됨";
            default: return code(reason);
        }
    }

    /**
     * The sections follow a fixed order. The version falls back to VERSION for records stored
     * without one. The diagnostic object is appended as its JSON text, and if the record has no
     * diagnostic object, StringBuilder writes "null".
     */
    static String text(JSONObject r) {
        StringBuilder out = new StringBuilder();
        out.append("BAND DESK ").append(r.optString("version", VERSION)).append(" · ")
                .append(label(r)).append('\n');
        out.append("오류 번호: ").append(r.optString("id")).append('\n');
        out.append("발생: ").append(time(r)).append(" (한국 시간)\n");
        out.append("밴드: ").append(r.optString("bandName").isEmpty() ? "공통 작업" : r.optString("bandName")).append('\n');
        out.append("단계: ").append(r.optString("stage")).append('\n');
        out.append("오류 코드: ").append(r.optString("code")).append('\n');
        out.append("확인된 현상: ").append(r.optString("reason").isEmpty()
                ? "상세 응답이 없어 원인 확인 불가" : r.optString("reason")).append('\n');
        out.append(evidence(r)).append('\n');
        out.append(next(r));
        out.append("\n기기: ").append(r.optString("device"));
        out.append("\n화면 도메인: ").append(r.optString("host"));
        out.append("\n단계 코드: ").append(r.optString("phase"))
                .append(" / 마지막 화면 상태: ").append(r.optString("observedState"));
        if (r.has("published")) out.append("\n게시 동작 시도: ").append(r.optBoolean("published"));
        out.append("\n관찰된 쓰기 응답: ").append(r.optInt("writes"))
                .append(" / 판별 불가: ").append(r.optInt("unknownWrites"))
                .append(" / 응답 관찰: ").append(r.optBoolean("responseSeen"));
        if (!r.optString("exceptionType").isEmpty()) out.append("\n예외 종류: ").append(r.optString("exceptionType"));
        out.append("\n화면 진단: ").append(r.optJSONObject("diagnostic"));
        return out.toString();
    }
}
