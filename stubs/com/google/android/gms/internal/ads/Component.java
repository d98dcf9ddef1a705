// Stand-in for the shrunk ad SDK's internals: the SDK's main component (sm0) with its modules, the
// subcomponents it creates, and the executors and scheduler it hands out.
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/** What the SDK's main component hands out. */
abstract class sm0 {
    abstract ot2 A();

    abstract uu2 B();

    abstract wb3 C();

    abstract Executor b();

    abstract ScheduledExecutorService c();

    abstract lr0 f();

    abstract uu0 g();

    abstract fw0 h();

    abstract k41 i();

    abstract jb1 j();

    abstract gc1 k();

    abstract uj1 l();

    abstract ro1 m();

    abstract iq1 n();

    abstract cr1 o();

    abstract zy1 p();

    abstract s4.y_2 q();

    abstract s4.c0_2 r();

    abstract s4.f_2 s();

    abstract of2 t(sh2 sh);

    abstract oi2 u();

    abstract dk2 v();

    abstract cm2 w();

    abstract rn2 x();

    abstract hp2 y();

    abstract rp2 z();
}

// The modules the component is built from, and the marker its package-only constructors take.
final class vm0 {
}

final class ar0 {
}

final class it2 {
}

final class nr0 {
}

final class wp2 {
}

final class no0 {
}

/** What a co0 subcomponent is created for. */
final class sh2 {
}

/** An executor the SDK hands tasks to. */
interface wb3 extends Executor {
}

/** The SDK's shared executors. */
final class of0 {
    /** Background executor shared by the whole SDK. */
    static final wb3 a = Executors.newCachedThreadPool()::execute;
}

/** Schedules timed work with the given scheduler, timing it by the given clock. */
final class k41 {
    final ScheduledExecutorService a;
    final h5.d_2 b;

    k41(ScheduledExecutorService service, h5.d_2 clock) {
        this.a = service;
        this.b = clock;
    }
}

// The subcomponents: each is created on the component whose providers it shares.
interface uu0 {
}

interface fw0 {
}

interface jb1 {
}

interface gc1 {
}

interface uj1 {
}

interface ro1 {
}

interface of2 {
}

interface oi2 {
}

interface dk2 {
}

interface cm2 {
}

interface rn2 {
}

final class to0 implements uu0 {
    final oo0 a;

    to0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class dp0 implements fw0 {
    final oo0 a;

    dp0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class cq0 implements jb1 {
    final oo0 a;

    cq0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class yn0 implements gc1 {
    final oo0 a;

    yn0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class qq0 implements uj1 {
    final oo0 a;

    qq0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class wp0 implements ro1 {
    final oo0 a;

    wp0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class vq0 implements s4.c0_2 {
    final oo0 a;

    vq0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class co0 implements of2 {
    final oo0 a;
    final sh2 b;

    co0(oo0 component, sh2 sh, no0 marker) {
        this.a = component;
        this.b = sh;
    }
}

final class xo0 implements oi2 {
    final oo0 a;

    xo0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class hp0 implements dk2 {
    final oo0 a;

    hp0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class gq0 implements cm2 {
    final oo0 a;

    gq0(oo0 component, no0 marker) {
        this.a = component;
    }
}

final class kq0 implements rn2 {
    final oo0 a;

    kq0(oo0 component, no0 marker) {
        this.a = component;
    }
}
