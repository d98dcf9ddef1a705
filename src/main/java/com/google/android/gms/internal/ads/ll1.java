/*
 * Each b() call makes a new g91 from the bm1 that provider a yields and the executor held in
 * of0.a, which is first passed to k54.b.
 */
package com.google.android.gms.internal.ads;

public final class ll1 implements b54 {
    private final p54 a;
    private final p54 b;

    public ll1(p54 sourceProvider, p54 secondProvider) {
        this.a = sourceProvider;
        this.b = secondProvider;
    }

    @Override
    public final Object b() {
        bm1 dependency = (bm1) this.a.b();
        wb3 executor = of0.a;
        k54.b(executor);
        return new g91(dependency, executor);
    }
}
