// Stand-in for the shrunk ad SDK's internals: the SDK's holder of shared services, here its clock.
package j4;

import h5.d_2;

public final class t_2 {
    private static final d_2 CLOCK = System::currentTimeMillis;

    public static d_2 b() {
        return CLOCK;
    }
}
