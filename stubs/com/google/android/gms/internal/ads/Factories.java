// Stand-in for the shrunk ad SDK's internals: the providers oo0 builds and the objects its getters
// cast their values to.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

// Providers whose objects nothing casts: each builds the set of its inputs' values (a module
// counts as an input's value).
final class dr0 extends o54 { dr0(ar0 module) { super(c54.a(module)); } }
final class in0 extends o54 { in0(vm0 module) { super(c54.a(module)); } }
final class ym0 extends o54 { ym0(vm0 module) { super(c54.a(module)); } }
final class jn0 extends o54 { jn0(vm0 module) { super(c54.a(module)); } }
final class zm0 extends o54 { zm0(vm0 module) { super(c54.a(module)); } }
final class hn0 extends o54 { hn0(vm0 module) { super(c54.a(module)); } }
final class an0 extends o54 { an0(vm0 module) { super(c54.a(module)); } }
final class bn0 extends o54 { bn0(vm0 module) { super(c54.a(module)); } }
final class xm0 extends o54 { xm0(vm0 module) { super(c54.a(module)); } }
final class is0 extends o54 { is0(nr0 module) { super(c54.a(module)); } }
final class br0 extends o54 { br0(ar0 module) { super(c54.a(module)); } }
final class cr0 extends o54 { cr0(ar0 module) { super(c54.a(module)); } }
final class er0 extends o54 { er0(ar0 module) { super(c54.a(module)); } }
final class fr0 extends o54 { fr0(ar0 module) { super(c54.a(module)); } }
final class lo0 extends o54 { lo0(oo0 component) { super(c54.a(component)); } }
final class mo0 extends o54 { mo0(oo0 component) { super(c54.a(component)); } }
final class vr0 extends o54 { vr0(nr0 module, p54 input) { super(c54.a(module), input); } }
final class fn0 extends o54 { fn0(vm0 module, p54 input) { super(c54.a(module), input); } }
final class ln0 extends o54 { ln0(vm0 module, p54 input) { super(c54.a(module), input); } }
final class wm0 extends o54 { wm0(vm0 module, p54 input) { super(c54.a(module), input); } }
final class en0 extends o54 { en0(vm0 module, p54 input) { super(c54.a(module), input); } }
final class gn0 extends o54 { gn0(vm0 module, p54 input) { super(c54.a(module), input); } }
final class jt2 extends o54 { jt2(it2 module, p54 a, p54 b, p54 c) { super(c54.a(module), a, b, c); } }
final class rr0 extends o54 { rr0(p54... inputs) { super(inputs); } }
final class mt2 extends o54 { mt2(p54... inputs) { super(inputs); } }
final class xt2 extends o54 { xt2(p54... inputs) { super(inputs); } }
final class vt2 extends o54 { vt2(p54... inputs) { super(inputs); } }
final class cu2 extends o54 { cu2(p54... inputs) { super(inputs); } }
final class cl1 extends o54 { cl1(p54... inputs) { super(inputs); } }
final class q52 extends o54 { q52(p54... inputs) { super(inputs); } }
final class qn1 extends o54 { qn1(p54... inputs) { super(inputs); } }
final class sn1 extends o54 { sn1(p54... inputs) { super(inputs); } }
final class xw1 extends o54 { xw1(p54... inputs) { super(inputs); } }
final class cn0 extends o54 { cn0(p54... inputs) { super(inputs); } }
final class dn0 extends o54 { dn0(p54... inputs) { super(inputs); } }
final class s81 extends o54 { s81(p54... inputs) { super(inputs); } }
final class np1 extends o54 { np1(p54... inputs) { super(inputs); } }
final class hl1 extends o54 { hl1(p54... inputs) { super(inputs); } }
final class mq1 extends o54 { mq1(p54... inputs) { super(inputs); } }
final class oq1 extends o54 { oq1(p54... inputs) { super(inputs); } }
final class jq1 extends o54 { jq1(p54... inputs) { super(inputs); } }
final class kq1 extends o54 { kq1(p54... inputs) { super(inputs); } }
final class sy1 extends o54 { sy1(p54... inputs) { super(inputs); } }
final class mv2 extends o54 { mv2(p54... inputs) { super(inputs); } }
final class jn1 extends o54 { jn1(p54... inputs) { super(inputs); } }
final class dj1 extends o54 { dj1(p54... inputs) { super(inputs); } }
final class un1 extends o54 { un1(p54... inputs) { super(inputs); } }
final class df2 extends o54 { df2(p54... inputs) { super(inputs); } }
final class wa2 extends o54 { wa2(p54... inputs) { super(inputs); } }
final class ha2 extends o54 { ha2(p54... inputs) { super(inputs); } }
final class va2 extends o54 { va2(p54... inputs) { super(inputs); } }
final class xa2 extends o54 { xa2(p54... inputs) { super(inputs); } }
final class or0 extends o54 { or0(p54... inputs) { super(inputs); } }
final class tn0 extends o54 { tn0(p54... inputs) { super(inputs); } }
final class hv0 extends o54 { hv0(p54... inputs) { super(inputs); } }
final class pr0 extends o54 { pr0(p54... inputs) { super(inputs); } }
final class ch2 extends o54 { ch2(p54... inputs) { super(inputs); } }
final class au2 extends o54 { static au2 a() { return new au2(); } }
final class al1 extends o54 { static al1 a() { return new al1(); } }
final class qp1 extends o54 { static qp1 a() { return new qp1(); } }
final class rn0 extends o54 { static rn0 a() { return new rn0(); } }
final class un0 extends o54 { static un0 a() { return new un0(); } }
final class gr1 extends o54 { static gr1 a() { return new gr1(); } }
final class er extends o54 { static er a() { return new er(); } }
final class sr0 extends o54 { static sr0 a() { return new sr0(); } }
final class zr2 extends o54 { static zr2 a() { return new zr2(); } }
final class g92 extends o54 { static g92 a() { return new g92(); } }
final class mp2 extends o54 { static mp2 a() { return new mp2(); } }
final class on0 extends o54 { static on0 a() { return new on0(); } }
final class iq2 extends o54 { static iq2 a() { return new iq2(); } }
final class ar2 extends o54 { static ar2 a() { return new ar2(); } }
final class lj extends o54 { static lj a() { return new lj(); } }

/** The SDK's shared background executor, of0.a. */
final class xr2 implements b54 {
    static xr2 a() {
        return new xr2();
    }

    @Override
    public Object b() {
        return of0.a;
    }
}

/** An Executor: the shared of0.a. */
final class rr2 implements b54 {
    static rr2 a() {
        return new rr2();
    }

    @Override
    public Object b() {
        return of0.a;
    }
}

/** A wb3: the shared of0.a. */
final class tr2 implements b54 {
    static tr2 a() {
        return new tr2();
    }

    @Override
    public Object b() {
        return of0.a;
    }
}

/** The ThreadFactory ds2 builds its scheduler with. */
final class fs2 implements b54 {
    static fs2 a() {
        return new fs2();
    }

    @Override
    public Object b() {
        return Executors.defaultThreadFactory();
    }
}

/** A ScheduledExecutorService of one thread, made by its provider's ThreadFactory. */
final class ds2 implements b54 {
    private final p54 threadFactory;

    ds2(p54 threadFactory) {
        this.threadFactory = threadFactory;
    }

    @Override
    public Object b() {
        return Executors.newScheduledThreadPool(1, (ThreadFactory) threadFactory.b());
    }
}

/** The clock module's h5.d_2: the SDK's clock from j4.t_2. */
final class xp2 implements b54 {
    xp2(wp2 module) {
    }

    @Override
    public Object b() {
        return j4.t_2.b();
    }
}

// Providers of the objects oo0's getters cast to, each built from the set of its inputs' values.
final class pt2 extends o54 {
    pt2(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new ot2(super.b());
    }
}

final class iu2 extends o54 {
    iu2(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new uu2(super.b());
    }
}

final class mr0 extends o54 {
    mr0(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new lr0(super.b());
    }
}

final class lq1 extends o54 {
    lq1(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new iq1(super.b());
    }
}

final class nq1 extends o54 {
    nq1(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new cr1(super.b());
    }
}

final class az1 extends o54 {
    az1(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new zy1(super.b());
    }
}

final class kn0 extends o54 {
    kn0(p54... inputs) {
        super(inputs);
    }

    @Override
    public Object b() {
        return new rp2(super.b());
    }
}

final class jp2 extends o54 {
    static jp2 a() {
        return new jp2();
    }

    @Override
    public Object b() {
        return new hp2(super.b());
    }
}

// The objects themselves: each holds the values it was built from.
final class ot2 {
    final Object a;

    ot2(Object inputs) {
        this.a = inputs;
    }
}

final class uu2 {
    final Object a;

    uu2(Object inputs) {
        this.a = inputs;
    }
}

final class lr0 {
    final Object a;

    lr0(Object inputs) {
        this.a = inputs;
    }
}

final class iq1 {
    final Object a;

    iq1(Object inputs) {
        this.a = inputs;
    }
}

final class cr1 {
    final Object a;

    cr1(Object inputs) {
        this.a = inputs;
    }
}

final class zy1 {
    final Object a;

    zy1(Object inputs) {
        this.a = inputs;
    }
}

final class rp2 {
    final Object a;

    rp2(Object inputs) {
        this.a = inputs;
    }
}

final class hp2 {
    final Object a;

    hp2(Object inputs) {
        this.a = inputs;
    }
}
