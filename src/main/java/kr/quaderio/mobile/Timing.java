/*
 * Stateless helpers for randomized delays, publish timing, timeouts, the settings migration and
 * band post URL checks.
 */
package kr.quaderio.mobile;

import java.util.Random;

public final class Timing {
    /** Samples a closed interval of seconds. */
    public static int sample(Random random, int minSeconds, int maxSeconds) {
        // Rejects ranges that are negative, reversed or longer than a day; `sample(r, 120, 180)`
        // returns one of 61 values.
        if (minSeconds < 0 || maxSeconds < minSeconds || maxSeconds > 86400) {
            throw new IllegalArgumentException();
        }
        return minSeconds + random.nextInt(maxSeconds - minSeconds + 1);
    }

    /** Publishes up to 10 s before the scheduled time, but never before the ready time. */
    public static long publishAt(int readyAtSeconds, int maxSeconds, int scheduledPublishAtSeconds) {
        // Example: ready 30, max 60, scheduled 50 gives lead min(10, 10) = 10, so the result is
        // max(30, 40) = 40, which is returned as 40000 ms.
        int lead = Math.min(10, (maxSeconds - readyAtSeconds) / 3);
        return Math.max(readyAtSeconds, (long) scheduledPublishAtSeconds - lead) * 1000L;
    }

    /** A timeout of zero or less never expires. */
    public static boolean expired(long elapsedMillis, int timeoutSeconds) {
        // Multiplying by a long keeps large timeouts from overflowing an int.
        return timeoutSeconds > 0 && elapsedMillis >= timeoutSeconds * 1000L;
    }

    /** Moves the old 150-180 s default minimum to 120 s for settings older than version 2. */
    public static int migrateMinimum(int schema, int min, int max) {
        return schema < 2 && min == 150 && max == 180 ? 120 : min;
    }

    /** Returns the URL only when it is a post of the given band, otherwise an empty string. */
    public static String postUrl(String value, String bandKey) {
        if (bandKey == null || !bandKey.matches("[0-9]+") || value == null ||
                !value.matches("https://(?:www\\.)?band\\.us/band/" + bandKey + "/post/[0-9]+/?")) {
            return "";
        }
        return value;
    }
}
