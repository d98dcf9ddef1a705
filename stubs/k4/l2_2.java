// Stand-in for the shrunk ad SDK's internals: the public face of one adapter response.
package k4;

import android.os.Bundle;

import java.util.List;

public abstract class l2_2 {
    public abstract Bundle c();

    public abstract w4_2 e();

    public abstract String f();

    public abstract String g();

    public abstract String h();

    public abstract List j();
}
