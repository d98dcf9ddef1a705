// Stand-in for the shrunk ad SDK's internals: provider of an s4.f_2 built from its providers'
// current values.
package s4;

import com.google.android.gms.internal.ads.p54;

import java.util.LinkedHashSet;
import java.util.Set;

public final class g_2 implements p54 {
    private final p54[] providers;

    public g_2(p54... providers) {
        this.providers = providers;
    }

    @Override
    public Object b() {
        Set<Object> values = new LinkedHashSet<>();
        for (p54 provider : providers) {
            values.add(provider.b());
        }
        return new f_2(values);
    }
}
