/*
 * Builds and holds the provider graph for one component and serves objects from it. The
 * constructor creates each p54 from the modules passed in and from providers assigned earlier,
 * wrapping many in a54.c and using the rest as built. Each interface method either calls b() on a
 * stored provider and casts the result, or creates a new object bound to this component through c.
 * Static accessors let other classes that hold a component reach its private providers.
 */
package com.google.android.gms.internal.ads;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

final class oo0 extends sm0 {
    /**
     * Self reference given to each object that the methods below create.
     */
    private final oo0 c = this;
    /**
     * The appModule, kept for the static accessor D.
     */
    private final vm0 b;
    private final p54 d;
    private final p54 e;
    private final p54 f;
    private final p54 g;
    private final p54 h;
    private final p54 i;
    private final p54 j;
    private final p54 k;
    private final p54 l;
    private final p54 m;
    private final p54 n;
    private final p54 o;
    private final p54 p;
    private final p54 q;
    private final p54 r;
    private final p54 s;
    private final p54 t;
    private final p54 u;
    private final p54 v;
    private final p54 w;
    private final p54 x;
    private final p54 y;
    private final p54 z;
    private final p54 A;
    private final p54 B;
    private final p54 C;
    private final p54 D;
    private final p54 E;
    private final p54 F;
    private final p54 G;
    private final p54 H;
    private final p54 I;
    private final p54 J;
    private final p54 K;
    private final p54 L;
    private final p54 M;
    private final p54 N;
    private final p54 O;
    private final p54 P;
    private final p54 Q;
    private final p54 R;
    private final p54 S;
    private final p54 T;
    private final p54 U;
    private final p54 V;
    private final p54 W;
    private final p54 X;
    private final p54 Y;
    private final p54 Z;
    private final p54 a0;
    private final p54 b0;
    private final p54 c0;
    private final p54 d0;
    private final p54 e0;
    private final p54 f0;
    private final p54 g0;
    private final p54 h0;
    private final p54 i0;
    private final p54 j0;
    private final p54 k0;
    private final p54 l0;
    private final p54 m0;
    private final p54 n0;
    private final p54 o0;
    private final p54 p0;
    private final p54 q0;
    private final p54 r0;
    private final p54 s0;
    private final p54 t0;
    private final p54 u0;
    private final p54 v0;
    private final p54 w0;
    private final p54 x0;
    private final p54 y0;
    private final p54 z0;
    private final p54 A0;
    private final p54 B0;
    private final p54 C0;
    private final p54 D0;
    private final p54 E0;
    private final p54 F0;
    private final p54 G0;
    private final p54 H0;
    private final p54 I0;
    private final p54 J0;

    /**
     * Field order is dependency order: each provider is built only from modules and fields
     * assigned above it. Moving a line above a field it reads would pass that field while it is
     * still null.
     */
    oo0(vm0 appModule, ar0 adsModule, it2 trackingModule, nr0 settingsModule, wp2 clockModule, no0 accessMarker) {
        this.b = appModule;
        // Providers made with new and no a54.c wrapper, such as d, i, j and k, are used as built.
        this.d = new dr0(adsModule);
        this.e = a54.c(new in0(appModule));
        this.f = o54.a(new rr0(this.d, this.e));
        // f feeds g, A, Z and f0, and k, built just below from i and j, feeds l, m and A.
        this.g = new mt2(xr2.a(), this.f);
        this.h = a54.c(this.g);
        this.i = new ym0(appModule);
        this.j = new jn0(appModule);
        this.k = new xt2(this.i, this.j);
        this.l = a54.c(new vt2(this.h, au2.a(), this.k));
        this.m = new cu2(au2.a(), this.k);
        this.n = a54.c(fs2.a());
        this.o = a54.c(new ds2(this.n));
        this.p = a54.c(new pt2(this.l, this.m, this.o));
        this.q = a54.c(rr2.a());
        this.r = a54.c(tr2.a());
        this.s = a54.c(new xp2(clockModule));
        this.t = new vr0(settingsModule, this.i);
        this.u = a54.c(al1.a());
        this.v = a54.c(new cl1(this.t, this.u));
        this.w = a54.c(new fn0(appModule, this.v));
        this.x = a54.c(new q52(xr2.a()));
        this.y = new zm0(appModule);
        this.z = a54.c(new hn0(appModule));
        this.A = a54.c(new qn1(xr2.a(), this.f, this.k, au2.a()));
        // A, built from f, k, xr2.a() and au2.a(), feeds B, a0, d0 and e0.
        this.B = a54.c(new sn1(this.z, this.A));
        this.C = a54.c(new xw1(this.z, this.p));
        this.D = a54.c(new cn0(this.C, xr2.a()));
        this.E = a54.c(qp1.a());
        this.F = a54.c(new dn0(this.E, xr2.a()));
        // D and F are added to the builder from n54.a(0, 2), in that order. Its product G is
        // wrapped by s81 as H, which J takes.
        m54 builder = n54.a(0, 2);
        builder.a(this.D);
        builder.a(this.F);
        this.G = builder.c();
        this.H = new s81(this.G);
        this.I = a54.c(new iu2(this.i, this.j, this.u, rn0.a(), un0.a()));
        // J takes ten arguments, including H and I, and is itself read by P and U.
        this.J = a54.c(new np1(this.q, this.i, this.y, xr2.a(), this.v, this.o, this.B, this.j, this.H, this.I));
        this.K = a54.c(new is0(settingsModule));
        this.L = a54.c(new hl1(xr2.a()));
        this.M = a54.c(new mq1(this.i, this.j));
        this.N = a54.c(new oq1(this.i));
        this.O = a54.c(new jq1(this.i));
        this.P = a54.c(new kq1(this.J, this.u));
        this.Q = a54.c(new nq1(this.i, this.M, gr1.a(), xr2.a()));
        this.R = a54.c(new lq1(this.M, this.N, this.O, this.i, this.j, this.P, this.Q));
        this.S = new an0(appModule);
        this.T = a54.c(er.a());
        // U draws on thirteen earlier providers, and f() returns its value.
        this.U = a54.c(new mr0(this.i, this.j, this.v, this.w, this.x, this.J, this.K, this.L, this.R, this.S,
                this.I, this.t, this.T));
        // V wraps this component itself through c54.a and is given to d0 and w0.
        this.V = c54.a(this);
        this.W = a54.c(new bn0(appModule));
        this.X = new br0(adsModule);
        this.Y = a54.c(new sy1(this.i, xr2.a()));
        this.Z = a54.c(new mv2(this.i, xr2.a(), this.f, this.I));
        this.a0 = a54.c(new jn1(this.A, xr2.a()));
        // b0 takes ten arguments, including Y, Z and a0, and reaches the methods below only
        // through c0.
        this.b0 = a54.c(new dj1(this.i, this.q, this.W, this.j, this.X, sr0.a(), this.Y, this.Z, this.a0, this.p));
        this.c0 = a54.c(new kn0(this.b0, xr2.a()));
        this.d0 = a54.c(new s4.g_2(this.V, this.i, this.W, this.c0, xr2.a(), this.o, this.A, this.Z, this.j));
        this.e0 = a54.c(new s4.z_2(this.A));
        this.f0 = a54.c(new az1(this.i, this.Y, this.f, this.a0, this.p));
        this.g0 = a54.c(jp2.a());
        this.h0 = a54.c(new xm0(appModule));
        this.i0 = new ln0(appModule, this.h0);
        this.j0 = a54.c(new un1(this.s));
        this.k0 = new wm0(appModule, this.h0);
        this.l0 = a54.c(zr2.a());
        this.m0 = new df2(xr2.a(), this.i);
        this.n0 = a54.c(new wa2(this.m0, this.s));
        this.o0 = a54.c(g92.a());
        this.p0 = new ha2(xr2.a(), this.i);
        this.q0 = a54.c(new va2(this.p0, this.s));
        this.r0 = a54.c(new xa2(this.s));
        this.s0 = new or0(this.i);
        this.t0 = a54.c(mp2.a());
        this.u0 = new cr0(adsModule);
        this.v0 = a54.c(new en0(appModule, this.v));
        this.w0 = new gn0(appModule, this.V);
        this.x0 = new tn0(this.i, this.I);
        this.y0 = a54.c(on0.a());
        // z0 and A0 also receive this component during construction, when the fields assigned
        // after them are still null.
        this.z0 = new lo0(this);
        this.A0 = new mo0(this);
        this.B0 = new er0(adsModule);
        this.C0 = a54.c(new jt2(trackingModule, this.i, this.j, this.I));
        this.D0 = new fr0(adsModule);
        // E0 is built without a54.c from o and s, the same pair that i() reads.
        this.E0 = new hv0(this.o, this.s);
        this.F0 = a54.c(iq2.a());
        this.G0 = a54.c(ar2.a());
        this.H0 = a54.c(new pr0(this.i));
        this.I0 = a54.c(lj.a());
        this.J0 = a54.c(new ch2(this.i));
    }

    /**
     * Accessor names do not follow field names: A0 returns B0, B0 returns E0 and D0 returns o.
     * Match each accessor by its body.
     */
    static p54 A0(oo0 component) {
        return component.B0;
    }

    static p54 B0(oo0 component) {
        return component.E0;
    }

    /**
     * Accessors return the provider itself, not its value, so the caller decides when b() runs.
     */
    static p54 C0(oo0 component) {
        return component.D0;
    }

    /**
     * D and E are the only accessors that return something other than a p54: the appModule and the
     * component itself.
     */
    static vm0 D(oo0 component) {
        return component.b;
    }

    static p54 D0(oo0 component) {
        return component.o;
    }

    static oo0 E(oo0 component) {
        return component.c;
    }

    static p54 E0(oo0 component) {
        return component.K;
    }

    static p54 F(oo0 component) {
        return component.k0;
    }

    static p54 F0(oo0 component) {
        return component.C0;
    }

    static p54 G(oo0 component) {
        return component.J;
    }

    static p54 G0(oo0 component) {
        return component.w0;
    }

    static p54 H(oo0 component) {
        return component.o0;
    }

    static p54 I(oo0 component) {
        return component.V;
    }

    static p54 J(oo0 component) {
        return component.s0;
    }

    static p54 K(oo0 component) {
        return component.q0;
    }

    static p54 L(oo0 component) {
        return component.n0;
    }

    static p54 M(oo0 component) {
        return component.q;
    }

    static p54 N(oo0 component) {
        return component.u;
    }

    static p54 O(oo0 component) {
        return component.L;
    }

    static p54 P(oo0 component) {
        return component.J0;
    }

    static p54 Q(oo0 component) {
        return component.g0;
    }

    static p54 R(oo0 component) {
        return component.a0;
    }

    static p54 S(oo0 component) {
        return component.A;
    }

    static p54 T(oo0 component) {
        return component.j0;
    }

    static p54 U(oo0 component) {
        return component.v;
    }

    static p54 V(oo0 component) {
        return component.t0;
    }

    static p54 W(oo0 component) {
        return component.H0;
    }

    static p54 X(oo0 component) {
        return component.E;
    }

    static p54 Y(oo0 component) {
        return component.F0;
    }

    static p54 Z(oo0 component) {
        return component.A0;
    }

    static p54 a0(oo0 component) {
        return component.z0;
    }

    static p54 b0(oo0 component) {
        return component.z;
    }

    static p54 c0(oo0 component) {
        return component.j;
    }

    static p54 d0(oo0 component) {
        return component.c0;
    }

    static p54 e0(oo0 component) {
        return component.x;
    }

    static p54 f0(oo0 component) {
        return component.i0;
    }

    static p54 g0(oo0 component) {
        return component.Z;
    }

    static p54 h0(oo0 component) {
        return component.Y;
    }

    static p54 i0(oo0 component) {
        return component.r;
    }

    static p54 j0(oo0 component) {
        return component.G0;
    }

    static p54 k0(oo0 component) {
        return component.I0;
    }

    static p54 l0(oo0 component) {
        return component.X;
    }

    static p54 m0(oo0 component) {
        return component.h0;
    }

    static p54 n0(oo0 component) {
        return component.y0;
    }

    static p54 o0(oo0 component) {
        return component.s;
    }

    static p54 p0(oo0 component) {
        return component.i;
    }

    static p54 q0(oo0 component) {
        return component.I;
    }

    static p54 r0(oo0 component) {
        return component.u0;
    }

    static p54 s0(oo0 component) {
        return component.W;
    }

    static p54 t0(oo0 component) {
        return component.R;
    }

    static p54 u0(oo0 component) {
        return component.x0;
    }

    static p54 v0(oo0 component) {
        return component.l0;
    }

    static p54 w0(oo0 component) {
        return component.p;
    }

    static p54 x0(oo0 component) {
        return component.v0;
    }

    static p54 y0(oo0 component) {
        return component.w;
    }

    static p54 z0(oo0 component) {
        return component.r0;
    }

    /**
     * Methods that read a stored provider cast whatever its b() returns to the declared type.
     */
    @Override
    public final ot2 A() {
        return (ot2) this.p.b();
    }

    @Override
    public final uu2 B() {
        return (uu2) this.I.b();
    }

    @Override
    public final wb3 C() {
        return (wb3) this.r.b();
    }

    /**
     * b() reads q, the provider that was also given to J and b0.
     */
    @Override
    public final Executor b() {
        return (Executor) this.q.b();
    }

    @Override
    public final ScheduledExecutorService c() {
        // o is shared: c() returns its value, and i() pairs that value with s for each new k41.
        return (ScheduledExecutorService) this.o.b();
    }

    @Override
    public final lr0 f() {
        return (lr0) this.U.b();
    }

    @Override
    public final uu0 g() {
        // Each call creates a new to0 bound to this component. g, h, j, k, l, m, r, u, v, w and x
        // follow the same pattern with other classes.
        return new to0(this.c, null);
    }

    @Override
    public final fw0 h() {
        return new dp0(this.c, null);
    }

    @Override
    public final k41 i() {
        // Builds a new k41 on every call from the current values of o and s, instead of reading a
        // provider for it.
        ScheduledExecutorService service = (ScheduledExecutorService) this.o.b();
        h5.d_2 clock = (h5.d_2) this.s.b();
        return new k41(service, clock);
    }

    @Override
    public final jb1 j() {
        return new cq0(this.c, null);
    }

    @Override
    public final gc1 k() {
        return new yn0(this.c, null);
    }

    @Override
    public final uj1 l() {
        return new qq0(this.c, null);
    }

    @Override
    public final ro1 m() {
        return new wp0(this.c, null);
    }

    @Override
    public final iq1 n() {
        return (iq1) this.R.b();
    }

    @Override
    public final cr1 o() {
        return (cr1) this.Q.b();
    }

    @Override
    public final zy1 p() {
        return (zy1) this.f0.b();
    }

    @Override
    public final s4.y_2 q() {
        return (s4.y_2) this.e0.b();
    }

    @Override
    public final s4.c0_2 r() {
        return new vq0(this.c, null);
    }

    @Override
    public final s4.f_2 s() {
        return (s4.f_2) this.d0.b();
    }

    /**
     * Like the builders above, but it also passes sh to the new co0.
     */
    @Override
    protected final of2 t(sh2 sh) {
        return new co0(this.c, sh, null);
    }

    @Override
    public final oi2 u() {
        return new xo0(this.c, null);
    }

    @Override
    public final dk2 v() {
        return new hp0(this.c, null);
    }

    @Override
    public final cm2 w() {
        return new gq0(this.c, null);
    }

    @Override
    public final rn2 x() {
        return new kq0(this.c, null);
    }

    @Override
    public final hp2 y() {
        return (hp2) this.g0.b();
    }

    @Override
    public final rp2 z() {
        // z() and s() both depend on c0: z() returns its value, and d0, which s() reads, was built
        // from it.
        return (rp2) this.c0.b();
    }
}
