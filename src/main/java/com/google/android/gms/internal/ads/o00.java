/*
 * Helpers that deliver named events and script calls to a p00 target, either as JSON or as built
 * script text.
 */
package com.google.android.gms.internal.ads;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class o00 {
    public static void a(p00 target, String event, Map params) {
        JSONObject json;
        try {
            // If the map can't be turned into JSON, the failure is logged and the event is not
            // sent.
            json = k4.v_2.b().m(params);
        }
        catch (JSONException e) {
            bf0.g("Could not convert parameters to JSON.");
            return;
        }
        target.a(event, json);
    }

    public static void b(p00 target, String event, JSONObject jSONObject) {
        final String string = jSONObject.toString();
        final StringBuilder sb = new StringBuilder();
        // Event "load" with {"a":1} yields (window.AFMA_ReceiveMessage || function()
        // {})('load',{"a":1}); and the fallback function makes the call do nothing when the
        // receiver is undefined.
        sb.append("(window.AFMA_ReceiveMessage || function() {})('");
        sb.append(event);
        sb.append("',");
        sb.append(string);
        sb.append(");");
        bf0.b("Dispatching AFMA event: ".concat(sb.toString()));
        target.p(sb.toString());
    }

    public static void c(p00 target, String function, String args) {
        // Function "f" with args "1,2" gives "f(1,2);".
        final StringBuilder sb = new StringBuilder();
        sb.append(function);
        sb.append("(");
        sb.append(args);
        sb.append(");");
        target.p(sb.toString());
    }

    public static void d(p00 target, String name, JSONObject jSONObject) {
        target.u(name, jSONObject.toString());
    }
}
