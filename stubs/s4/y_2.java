// Stand-in for the shrunk ad SDK's internals: the object s4.z_2 builds.
package s4;

public final class y_2 {
    /** The value of the provider it was built from. */
    final Object a;

    y_2(Object input) {
        this.a = input;
    }
}
