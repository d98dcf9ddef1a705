// Stand-in for the shrunk ad SDK's internals: a provider of one kind of object.
package com.google.android.gms.internal.ads;

public interface p54 {
    Object b();
}
