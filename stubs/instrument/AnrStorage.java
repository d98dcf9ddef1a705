// Stand-in for the SDK's ANR report store and its upload request. Reports are the files
// anr_<ms>.json in the folder anr_reports of the app's files dir; the app is found without a
// Context through ActivityThread.currentApplication(). sendReports posts the batch to the
// reports-server stand-in (server.ReportsServer) and hands its answer to the callback.
package instrument;

import android.app.ActivityThread;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sdk.GraphResponse;

import server.ReportsServer;

public final class AnrStorage {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private AnrStorage() {
    }

    /** The stored report files: none while the folder does not exist, null when it cannot be read. */
    public static File[] listReportFiles() {
        File dir = reportsDir();
        if (!dir.exists()) {
            return new File[0];
        }
        return dir.listFiles((folder, name) -> name.startsWith("anr_") && name.endsWith(".json"));
    }

    public static void sendReports(String name, JSONArray reports, Callback callback) {
        GraphResponse response;
        try {
            // Each report goes as its JSON text, the batch under the given name.
            response = new GraphResponse(ReportsServer.receive(new JSONObject().put(name, reports).toString()), null);
        } catch (JSONException e) {
            response = new GraphResponse(null, e.toString());
        }
        callback.onCompleted(response);
    }

    static File reportFile(long timestamp) {
        return new File(reportsDir(), "anr_" + timestamp + ".json");
    }

    private static File reportsDir() {
        return new File(ActivityThread.currentApplication().getFilesDir(), "anr_reports");
    }
}
