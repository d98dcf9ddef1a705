// Stand-in for the shrunk ad SDK's internals: the SDK's flags, each holding its value (read
// through k4.y_2).
package com.google.android.gms.internal.ads;

public final class br {
    /** Whether an adapter response keeps its response config's extras Bundle. */
    static final br s6 = new br(Boolean.TRUE);
    /** Whether an adapter response keeps its response config's h text. */
    static final br w8 = new br(Boolean.TRUE);

    public final Object a;

    private br(Object value) {
        this.a = value;
    }
}
