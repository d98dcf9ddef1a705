// Stand-in for the SDK's server answer: the JSON body the server sent, or an error when the
// request did not get one.
package sdk;

import org.json.JSONObject;

public final class GraphResponse {
    private final JSONObject jsonObject;
    private final String error;

    public GraphResponse(JSONObject jsonObject, String error) {
        this.jsonObject = jsonObject;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }
}
