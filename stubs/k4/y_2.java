// Stand-in for the shrunk ad SDK's internals: the reader of the SDK's flags.
package k4;

import com.google.android.gms.internal.ads.br;

public final class y_2 {
    private static final y_2 INSTANCE = new y_2();

    public static y_2 c() {
        return INSTANCE;
    }

    /** The flag's current value. */
    public Object b(br flag) {
        return flag.a;
    }
}
