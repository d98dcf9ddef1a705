// Stand-in for the shrunk ad SDK's internals: a subcomponent of the SDK's main component.
package s4;

public interface c0_2 {
}
