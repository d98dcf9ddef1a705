// Stand-in for the server the ANR reports are uploaded to: it keeps every report it received and
// answers {"success": true}, or {"success": false} while failing is set (tests set it).
package server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ReportsServer {
    /** Set to make the server refuse the reports it receives. */
    public static boolean failing;
    /** Every report received, in order of arrival. */
    public static final List<JSONObject> received = new ArrayList<>();

    private ReportsServer() {
    }

    /** Takes a request {"anr_reports": [report JSON text, ...]} and returns the answer's body. */
    public static JSONObject receive(String request) throws JSONException {
        JSONArray reports = new JSONObject(request).getJSONArray("anr_reports");
        for (int i = 0; i < reports.length(); i++) {
            received.add(new JSONObject(reports.getString(i)));
        }
        return new JSONObject().put("success", !failing);
    }
}
