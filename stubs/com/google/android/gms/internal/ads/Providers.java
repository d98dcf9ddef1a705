// Stand-in for the shrunk ad SDK's internals: the provider helpers its components are wired with.
package com.google.android.gms.internal.ads;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A provider that builds its object on each b() call. */
interface b54 extends p54 {
}

/** Hands out one shared value: the wrapped provider's first. */
final class a54 implements p54 {
    private p54 provider;
    private Object value;

    private a54(p54 provider) {
        this.provider = provider;
    }

    static p54 c(p54 provider) {
        return new a54(provider);
    }

    @Override
    public synchronized Object b() {
        if (provider != null) {
            value = provider.b();
            provider = null;
        }
        return value;
    }
}

/** Holds the given instance. */
final class c54 implements b54 {
    private final Object instance;

    private c54(Object instance) {
        this.instance = instance;
    }

    static c54 a(Object instance) {
        return new c54(instance);
    }

    @Override
    public Object b() {
        return instance;
    }
}

/**
 * Provider of the set of its providers' current values. The providers whose objects nothing
 * casts extend it, so each of them builds the set of its inputs' values.
 */
class o54 implements b54 {
    private final p54[] providers;

    o54(p54... providers) {
        this.providers = providers;
    }

    static o54 a(p54 provider) {
        return new o54(provider);
    }

    @Override
    public Object b() {
        Set<Object> values = new LinkedHashSet<>();
        for (p54 provider : providers) {
            values.add(provider.b());
        }
        return values;
    }
}

/** Starts a set provider of the given number of providers. */
final class n54 {
    static m54 a(int individualCount, int collectionCount) {
        return new m54(individualCount + collectionCount);
    }
}

/** Collects providers; c() gives the provider of the set of their values. */
final class m54 {
    private final List<p54> providers;

    m54(int count) {
        providers = new ArrayList<>(count);
    }

    m54 a(p54 provider) {
        providers.add(provider);
        return this;
    }

    p54 c() {
        return new o54(providers.toArray(new p54[0]));
    }
}

/** Refuses null. */
final class k54 {
    static <T> T b(T value) {
        return Objects.requireNonNull(value);
    }
}
