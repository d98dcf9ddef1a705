// Stand-in for the shrunk ad SDK's internals: the SDK's JSON helper.
package k4;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class v_2 {
    private static final v_2 INSTANCE = new v_2();

    public static v_2 b() {
        return INSTANCE;
    }

    /**
     * The map as a JSONObject; nested maps, lists and arrays become JSON too. A null key or a
     * number JSON can't hold (NaN, infinite) throws JSONException.
     */
    public JSONObject m(Map<?, ?> map) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            json.put((String) entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }
}
