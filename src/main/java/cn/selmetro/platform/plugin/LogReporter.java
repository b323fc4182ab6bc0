/*
 * Gathers a device session's log lines in one process-wide buffer, closes a session with a fixed
 * marker line, and supplies the server URLs for checking and uploading that log. The buffer and
 * needSend are static, so every caller shares them until clearLog empties the buffer; split cuts
 * the text into upload-sized pieces.
 */
package cn.selmetro.platform.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * The log of a device session, sent to the server when the session did not finish.
 */
public class LogReporter {

    private static final String SERVER = "https://app.fertility-service.example/mobile-server/mobile/device/";
    private static final String LAST_ENTRY = "==== session finished ====";
    /**
     * A StringBuffer is synchronized, so a single log call from one thread is never interleaved
     * with another's.
     */
    private static final StringBuffer buffer = new StringBuffer();

    public static boolean needSend;

    public static void log(String line) {
        buffer.append(line).append('\n');
    }

    public static void finishLog() {
        log(LAST_ENTRY);
    }

    public static String lastEntry() {
        return LAST_ENTRY;
    }

    public static void clearLog() {
        buffer.setLength(0);
    }

    public static String logBuffer() {
        return buffer.toString();
    }

    /**
     * Cuts text into chunks of at most length chars, with only the last one shorter: 45 chars at
     * length 20 give 20, 20 and 5. Empty text gives an empty list.
     */
    public static List<String> split(String text, int length) {
        List<String> pieces = new ArrayList<>();
        for (int i = 0; i < text.length(); i += length) {
            pieces.add(text.substring(i, Math.min(text.length(), i + length)));
        }
        return pieces;
    }

    public static String checkUrl() {
        return SERVER + "log/check";
    }

    public static String logUrl() {
        return SERVER + "log/upload";
    }
}
