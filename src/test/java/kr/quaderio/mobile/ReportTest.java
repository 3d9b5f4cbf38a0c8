/*
 * Checks rule classes directly, without an activity: failure report capture, redaction and bounded
 * history, combining per-band posting results into a status text and color, mini page scaling and
 * fold split widths, autofill eligibility and field roles, the AES-GCM login cipher, and the
 * posting engine's time-range checks and failure wording. Most tests are tables of inputs and
 * expected values, looped over with the input passed as the assertion message so a failing row
 * names itself.
 */
package kr.quaderio.mobile;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under GUIDE jobs 3, 7, 8, 14 and 16: failure reports, band outcomes, fold/mini layout, autofill, login cipher, run refusals. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test public void failureReportKeepsOnlyWhitelistedCountsAndHidesPageTextAndSecrets() throws Exception {
        // The source uses unquoted keys and single quotes, which org.json accepts.
        JSONObject source = new JSONObject("{state:'failed',code:'bad code!',bandId:'12a',seconds:12,pageText:'p',"
            + "reason:'password=hunter2 https://band.us/x?token=qqsecret kim@naver.com 010-1234-5678\\r\\n',"
            + "diagnostic:{ready:true,openers:2,pageText:'p',editors:{n:1},caret:'token: qqsecret;x',media:{expected:2,visible:1,reason:'count_mismatch',text:'p'},"
            + "attachment:'x',board:{}}}");
        JSONObject report = FailureReport.capture(source, "https://band.us/?access_token=qqsecret", "", "기기");
        // The secrets after password= and token, the URL, the e-mail and the phone number become
        // placeholders, and the trailing \r\n becomes a single \n.
        assertEquals("password=[숨김] [주소 생략] [이메일 숨김] [전화번호 숨김]\n", report.getString("reason"));
        // The diagnostic keeps only ready, openers, caret (token redacted, its colon turned into
        // =), board, and media without its text field; pageText, editors and attachment are
        // dropped.
        assertEquals("{\"ready\":true,\"openers\":2,\"caret\":\"token=[숨김];x\",\"media\":{\"expected\":2,\"visible\":1,\"reason\":\"count_mismatch\"},\"board\":{}}",
            report.getJSONObject("diagnostic").toString());
        // A code with spaces and punctuation becomes unknown and the bandId 12a is emptied; the
        // page URL leaves only the address placeholder as host.
        assertEquals("unknown", report.getString("code")); assertEquals("", report.getString("bandId"));
        assertEquals(12, report.getInt("seconds")); assertFalse(report.has("pageText")); assertEquals("[주소 생략]", report.getString("host"));
        String longText = "x".repeat(1000);
        JSONObject trimmed = FailureReport.capture(new JSONObject().put("reason", longText).put("stage", longText), null, null, null);
        // Long fields are capped: a 1000-character reason comes back at 901 characters and a
        // 1000-character stage at 181.
        assertEquals(901, trimmed.getString("reason").length()); assertEquals(181, trimmed.getString("stage").length());

        assertFalse(FailureReport.isIssue(null));
        // States whose entries end in + count as issues once the + is stripped: error, failed,
        // uncertain and paused; confirmed, empty and queued do not.
        for (String s : new String[] {"error+", "failed+", "uncertain+", "paused+", "confirmed", "", "queued"})
            assertEquals(s, s.endsWith("+"), FailureReport.isIssue(new JSONObject().put("state", s.replace("+", ""))));
        assertFalse(FailureReport.isIssue(new JSONObject().put("state", "paused").put("showError", false)));

        JSONObject settings = new JSONObject(); JSONArray old = new JSONArray();
        for (int i = 0; i < 150; i++) old.put(new JSONObject().put("n", i));
        // With 150 old reports plus the new one, remember keeps the last 100: n 0 to 50 are
        // dropped, so the first kept is 51, and the new report sits last and also becomes
        // lastFailure.
        settings.put("failureReports", old); FailureReport.remember(settings, report);
        JSONArray kept = settings.getJSONArray("failureReports"); assertEquals(100, kept.length()); assertEquals(51, kept.getJSONObject(0).getInt("n")); assertSame(report, kept.get(99)); assertSame(report, settings.get("lastFailure"));
    }

    @Test public void bandOutcomeLetsAFailureOutrankDoubtAndCountsOnlyConfirmedAddresses() {
        String ok = "confirmed|https://band.us/band/101/post/9||";
        // Each row holds a hex color, the expected text, then entries as state|url|stage|message.
        // The second row shows a failure outranking an uncertain entry; the fourth counts only the
        // address under band 101 as complete.
        String[][] cases = {{"15803D", "등록 확인", ok},
            {"C82A2A", "실패 · [사진 첨부] 게시하지 않고 다음 항목으로 이동했습니다. · 완료 1/3", ok, "uncertain|||의심", "failed||사진 첨부|"},
            {"C82A2A", "실패 · 건너뜀", "skipped|||건너뜀"},
            {"A66300", "확인 필요 · 실제 등록 주소 확인 필요 · 완료 1/2", ok, "confirmed|https://band.us/band/202/post/9||"},
            {"A66300", "확인 필요 · 전송 중", "submitting|||전송 중"},
            {"1666AE", "작성 중 · 완료 1/2", ok, "preparing|||"}, {"67737D", "대기 · 완료 1/2", ok, "queued|||"}};
        for (String[] c : cases) {
            List<BandOutcome.Entry> entries = new ArrayList<>();
            // Splitting with limit -1 keeps trailing empty fields, so f[3] exists even when
            // message and stage are blank.
            for (int i = 2; i < c.length; i++) { String[] f = c[i].split("\\|", -1); entries.add(new BandOutcome.Entry("101", f[0], f[1], f[2], f[3])); }
            BandOutcome outcome = BandOutcome.from(entries);
            // The color is compared with full alpha ORed onto the row's hex value.
            assertEquals(c[1], outcome.text); assertEquals(c[1], 0xFF000000 | Integer.parseInt(c[0], 16), outcome.color());
        }
    }

    @Test public void miniPageScalesToFitAndTheFoldSplitsFrom600WithAClampedWorkspace() {
        // Width 240 at height 400 scales by 240/980, and 1960 by 1600 gives exactly 1; zero or
        // negative sizes fall to a 0.001 floor.
        assertEquals(240 / 980f, MiniGeometry.scale(240, 400), 1e-6); assertEquals(1f, MiniGeometry.scale(1960, 1600), 1e-6);
        assertEquals(0.001f, MiniGeometry.scale(0, 400), 0); assertEquals(0.001f, MiniGeometry.scale(-5, -5), 0);
        // Below 600 there is no split and the workspace is the whole width; from 600 the workspace
        // goes 280, 336 at 800, and stays at 340 from 810 up to 2000.
        assertFalse(FoldLayout.forWidth(599).split); assertEquals(599, FoldLayout.forWidth(599).workspace);
        int[][] widths = {{600, 280}, {800, 336}, {810, 340}, {2000, 340}};
        for (int[] w : widths) { FoldLayout plan = FoldLayout.forWidth(w[0]); assertTrue(plan.split); assertEquals(w[1], plan.workspace); }
    }

    @Test public void autofillTakesOnlyHttpsLoginPagesOfKnownAppsAndSkipsCodeAndNewPasswordFields() {
        // With no host and the web flag false, only the first package is allowed.
        assertTrue(AutofillPolicy.allowed("com.nhn.android.band", null, false, null)); assertFalse(AutofillPolicy.allowed("com.android.chrome", null, false, null));
        String[][] pages = {{"com.sec.android.app.sbrowser", "AUTH.band.us", "HTTPS", "y"}, {"com.android.chrome", "nid.naver.com", "http", ""},
            {"com.android.chrome", "nid.naver.com.example", "https", ""}, {"org.mozilla.firefox", "nid.naver.com", "https", ""}, {"com.nhn.android.band", "band.us", "https", ""}};
        // Rows are package, host, scheme and a y flag when allowed: upper-case host and scheme
        // still pass, while http, a host extended past the known name, an unlisted browser and the
        // last row with web flag true are refused.
        for (String[] p : pages) assertEquals(p[1], !p[3].isEmpty(), AutofillPolicy.allowed(p[0], p[1], true, p[2]));
        Object[][] roles = {{"", 129, 2}, {"new-password", 129, 0}, {"otp", 33, 0}, {"비밀번호 확인", 1, 0}, {"login pw", 1, 2}, {"", 33, 1}, {"user_id", 1, 1},
            {"paid", 1, 0}, {null, 1, 0}};
        // Rows give a label, an input type and the expected role; new-password, otp, the
        // confirmation label, paid and a null label all give 0.
        for (Object[] r : roles) assertEquals(r[0] + "/" + r[1], r[2], AutofillPolicy.role((String) r[0], (Integer) r[1]));
        // The local part is kept only for the identity host when the address is in that exact mail
        // domain; the other host and the .co.kr address keep the full address.
        assertEquals("kim", AutofillPolicy.account("kim@naver.com", "NID.naver.com"));
        assertEquals("kim@naver.com", AutofillPolicy.account("kim@naver.com", "auth.band.us"));
        assertEquals("kim@naver.co.kr", AutofillPolicy.account("kim@naver.co.kr", "nid.naver.com"));
    }

    @Test public void loginCipherRefusesATamperedRecordAnotherContextAndABadIv() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES"); generator.init(256); SecretKey key = generator.generateKey();
        byte[][] sealed = LoginCipher.encrypt(key, "pw-1".getBytes());
        // encrypt returns the IV and ciphertext; the IV is 12 bytes and a round trip returns the
        // plain text.
        assertEquals(12, sealed[0].length); assertEquals("pw-1", new String(LoginCipher.decrypt(key, sealed[0], sealed[1])));
        byte[] tampered = sealed[1].clone(); tampered[0] ^= 1;
        assertThrows(AEADBadTagException.class, () -> LoginCipher.decrypt(key, sealed[0], tampered));
        Cipher other = Cipher.getInstance("AES/GCM/NoPadding"); other.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, sealed[0]));
        byte[] elsewhere = other.doFinal("pw-1".getBytes());
        // A ciphertext from plain AES/GCM with the same key and IV is still rejected, so
        // LoginCipher's sealing differs from plain GCM with that IV.
        assertThrows(AEADBadTagException.class, () -> LoginCipher.decrypt(key, sealed[0], elsewhere));
        // A 16-byte IV is refused with IllegalArgumentException before any decryption is tried.
        assertEquals("Invalid login record", assertThrows(IllegalArgumentException.class, () -> LoginCipher.decrypt(key, new byte[16], sealed[1])).getMessage());
    }

    @Test public void runRefusesEachBadTimeRangeAndMapsFailureCodesToReasons() throws Exception {
        Session session = new Session(RuntimeEnvironment.getApplication()); PostingEngine engine = session.engine;
        session.store.data.put("bands", new JSONArray("[{id:'101',name:'하나'}]")).put("posts", new JSONArray("[{id:'p',body:'글',photos:[]}]"));
        // Rows are min, max, restMin, restMax: max below min, max above 3600, negative restMin,
        // restMax below restMin, and restMax above 3600, each refused.
        int[][] refused = {{10, 9, 0, 0}, {10, 3601, 0, 0}, {10, 20, -1, 0}, {10, 20, 5, 4}, {10, 20, 0, 3601}};
        for (int[] t : refused) {
            session.store.data.put("min", t[0]).put("max", t[1]).put("restMin", t[2]).put("restMax", t[3]); engine.begin();
            assertFalse(java.util.Arrays.toString(t), engine.active); assertTrue(session.status.startsWith("시간 범위를 확인해주세요."));
        }
        // The widest accepted ranges; the run is stopped again before the failure-text checks.
        session.store.data.put("min", 10).put("max", 3600).put("restMin", 0).put("restMax", 3600); engine.begin();
        assertTrue(engine.active); engine.stop(false);

        engine.phase("wait_upload");
        // A timeout during wait_upload is read as the upload-check time limit.
        assertEquals("사진 업로드 확인 제한 시간이 지났습니다.", engine.failureReason("timeout"));
        engine.lastDiagnostic = new JSONObject("{media:{reason:'count_mismatch',expected:3,visible:2}}");
        // With a count_mismatch diagnostic, a timeout gives the same text as
        // upload_count_mismatch, naming 3 selected and 2 visible photos.
        String mismatch = engine.failureReason("timeout");
        assertTrue(mismatch.startsWith("선택한 사진 3장 / 작성창에서 확인된 첨부 2장")); assertEquals(mismatch, engine.failureReason("upload_count_mismatch"));
        assertTrue(engine.failureReason("board_unmatched").startsWith("선택 가능한 게시판이 없어"));
        // For phase_timeout the stage comes from observedState; attachment_stalled and, in the
        // submit phase, uploading map to their own stages.
        engine.lastState = "phase_timeout"; engine.observedState = "board_open"; assertEquals("게시판 선택", engine.failureStage());
        engine.lastState = "attachment_stalled"; assertEquals("사진 첨부 창", engine.failureStage());
        engine.phase("submit"); engine.lastState = "uploading"; assertEquals("첨부 확인", engine.failureStage());
        // An unknown code is echoed in parentheses after the generic message.
        assertEquals("작업 화면 상태를 확인하지 못했습니다. (weird_state)", engine.failureReason("weird_state"));
    }
}
