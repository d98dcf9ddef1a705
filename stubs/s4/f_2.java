// Stand-in for the shrunk ad SDK's internals: the object s4.g_2 builds.
package s4;

public final class f_2 {
    /** The values of the providers it was built from. */
    final Object a;

    f_2(Object inputs) {
        this.a = inputs;
    }
}
