// Stand-in for the shrunk ad SDK's internals: the adapter and response data l11 reads, what ll1
// builds, the page o00 talks to, and the SDK's log.
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.util.Log;

import java.util.List;

import org.json.JSONObject;

/** An adapter's config: its id (c0) and its server parameters (w). */
final class zn2 {
    final String c0;
    final JSONObject w;

    zn2(String id, JSONObject serverParameters) {
        this.c0 = id;
        this.w = serverParameters;
    }
}

/** A response's config: its id (b), its text h and its extras (j). */
final class co2 {
    final String b;
    final String h;
    final Bundle j;

    co2(String id, String text, Bundle extras) {
        this.b = id;
        this.h = text;
        this.j = extras;
    }
}

/** Response info: the adapter responses (c()) and the info it reports (a()). */
final class kz1 {
    private final List responses;
    private final k4.w4_2 info;

    kz1(List responses, k4.w4_2 info) {
        this.responses = responses;
        this.info = info;
    }

    List c() {
        return responses;
    }

    k4.w4_2 a() {
        return info;
    }
}

/** The source a g91 reads from. */
final class bm1 {
}

/** Built from a source and the executor it runs on. */
final class g91 {
    final bm1 a;
    final wb3 b;

    g91(bm1 source, wb3 executor) {
        this.a = source;
        this.b = executor;
    }
}

/** A page that runs JavaScript. */
interface p00 {
    /** Sends the event to the page as o00.b builds it. */
    default void a(String event, JSONObject json) {
        o00.b(this, event, json);
    }

    /** Runs the script in the page. */
    void p(String script);

    void u(String name, String json);
}

/** The SDK's log. */
final class bf0 {
    private static final String TAG = "Ads";

    static void b(String message) {
        Log.d(TAG, message);
    }

    static void g(String message) {
        Log.e(TAG, message);
    }
}
