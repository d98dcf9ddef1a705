// Stand-in for the shrunk ad SDK's internals: provider of an s4.y_2 built from its provider's
// current value.
package s4;

import com.google.android.gms.internal.ads.p54;

public final class z_2 implements p54 {
    private final p54 provider;

    public z_2(p54 provider) {
        this.provider = provider;
    }

    @Override
    public Object b() {
        return new y_2(provider.b());
    }
}
