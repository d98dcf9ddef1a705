// Stand-in for the shrunk ad SDK's internals: the SDK's clock.
package h5;

public interface d_2 {
    /** Current wall-clock time in milliseconds. */
    long a();
}
