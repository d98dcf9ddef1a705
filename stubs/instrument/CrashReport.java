// Stand-in for the SDK's stored ANR report: one JSON file in AnrStorage's folder with "timestamp"
// (ms since 1970), "reason" and "callstack" (the main thread's frames, one a line). A file that
// cannot be read or parsed, or lacks the timestamp or the call stack, loads as an invalid report.
package instrument;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class CrashReport {
    private final File file;
    private final long timestamp;
    private final String reason;
    private final String callstack;

    private CrashReport(File file, long timestamp, String reason, String callstack) {
        this.file = file;
        this.timestamp = timestamp;
        this.reason = reason;
        this.callstack = callstack;
    }

    public boolean isValid() {
        return timestamp > 0 && callstack != null && !callstack.isEmpty();
    }

    /** Newer reports come first. */
    public int compareWith(CrashReport other) {
        return Long.compare(other.timestamp, timestamp);
    }

    /** Deletes the stored file. */
    public void clear() {
        file.delete();
    }

    public void save() throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The report's JSON text, as stored and as sent. */
    @Override
    public String toString() {
        Map<String, Object> fields = new HashMap<>();
        fields.put("timestamp", timestamp);
        fields.put("reason", reason);
        fields.put("callstack", callstack);
        return new JSONObject(fields).toString();
    }

    public static final class CrashReportFactory {
        private CrashReportFactory() {
        }

        public static CrashReport load(File file) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                byte[] data = new byte[(int) file.length()];
                in.readFully(data);
                JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
                return new CrashReport(file, json.optLong("timestamp"), json.optString("reason", null),
                        json.optString("callstack", null));
            } catch (IOException | JSONException e) {
                return new CrashReport(file, 0, null, null);
            }
        }

        /** A new report, not yet saved, of the main thread not responding while it ran stack. */
        public static CrashReport forHang(long timestamp, StackTraceElement[] stack) {
            StringBuilder callstack = new StringBuilder();
            for (StackTraceElement frame : stack) {
                callstack.append(frame).append('\n');
            }
            return new CrashReport(AnrStorage.reportFile(timestamp), timestamp,
                    "Main thread not responding", callstack.toString());
        }
    }
}
