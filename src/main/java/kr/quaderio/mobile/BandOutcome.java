/*
 * Reduces one job's per-entry states to a tone, a status text and a color. Entries that are
 * confirmed with a post URL from Timing.postUrl count as done. A failed or skipped entry outranks
 * an uncertain one, which outranks all done, which outranks preparing; anything else stays
 * waiting.
 */
package kr.quaderio.mobile;

import java.util.List;

final class BandOutcome {
    final String tone;
    final String text;

    static final class Entry {
        final String bandId, state, url, stage, reason;

        Entry(String bandId, String state, String url, String stage, String reason) {
            this.bandId = bandId;
            this.state = state;
            this.url = url;
            this.stage = stage;
            this.reason = reason;
        }
    }

    BandOutcome(String tone, String text) {
        this.tone = tone;
        this.text = text;
    }

    static BandOutcome from(List<Entry> entries) {
        Entry blocker = null, uncertain = null;
        int ok = 0;
        boolean working = false;
        for (Entry entry : entries) {
            // A confirmed entry with an empty post URL falls through to uncertain; with several
            // blockers, the last in the list is reported.
            if (entry.state.equals("confirmed") && !Timing.postUrl(entry.url, entry.bandId).isEmpty()) ok++;
            else if (entry.state.equals("failed") || entry.state.equals("skipped")) blocker = entry;
            else if (entry.state.equals("confirmed") || entry.state.equals("uncertain")
                    || entry.state.equals("submitting")) uncertain = entry;
            else if (entry.state.equals("preparing")) working = true;
        }
        String tone = "waiting", text = "대기";
        if (blocker != null) {
            tone = "failed";
            String where = blocker.stage.isEmpty() ? "" : "[" + blocker.stage + "] ";
            String why = blocker.reason.isEmpty() ? "게시하지 않고 다음 항목으로 이동했습니다." : blocker.reason;
            text = "실패 · " + where + why;
        } else if (uncertain != null) {
            tone = "uncertain";
            text = "확인 필요 · " + (uncertain.reason.isEmpty() ? "실제 등록 주소 확인 필요" : uncertain.reason);
        } else if (ok > 0 && ok == entries.size()) {
            tone = "success"; text = "등록 확인";
        } else if (working) {
            tone = "working"; text = "작성 중";
        }
        // With several entries the done count follows, e.g. two of three done gives "완료 2/3".
        if (entries.size() > 1) text += " · 완료 " + ok + "/" + entries.size();
        return new BandOutcome(tone, text);
    }

    int color() {
        // Unknown tones, including waiting, get the default color.
        switch (tone) {
            case "success": return 0xFF15803D;
            case "failed": return 0xFFC82A2A;
            case "uncertain": return 0xFFA66300;
            case "working": return 0xFF1666AE;
            default: return 0xFF67737D;
        }
    }
}
