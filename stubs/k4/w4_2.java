// Stand-in for the shrunk ad SDK's internals: the info an ad response reports about itself.
package k4;

public final class w4_2 {
}
