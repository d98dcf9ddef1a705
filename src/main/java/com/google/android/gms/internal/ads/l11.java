/*
 * Captures, once at construction, identifiers and extras for one adapter and its response, then
 * returns them through plain getters. The constructor reads adapterConfig, responseConfig and
 * responseInfo. For custom event adapters it uses the wrapped class name. It copies the extras
 * Bundle and the string h only when the Boolean flags read through k4.y_2 are on.
 */
package com.google.android.gms.internal.ads;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONException;

public final class l11 extends k4.l2_2 {
    private final String d;
    private final String e;
    private final String f;
    private final String c;
    private final List g;
    private final kz1 j;
    private final long h;
    private final Bundle k;
    private final String i;

    public l11(zn2 adapterConfig, String adapterClassName, kz1 responseInfo, co2 responseConfig, String adapterId) {
        String customClassName = null;
        this.d = adapterConfig == null ? null : adapterConfig.c0;
        this.e = adapterId;
        this.f = responseConfig == null ? null : responseConfig.b;
        // custom event adapters report the wrapped class name instead of their own
        if ("com.google.android.gms.ads.mediation.customevent.CustomEventAdapter".equals(adapterClassName)
                || "com.google.ads.mediation.customevent.CustomEventAdapter".equals(adapterClassName)) {
            try {
                // A missing class_name key throws JSONException. That exception is ignored, so c
                // falls back to adapterClassName.
                customClassName = adapterConfig.w.getString("class_name");
            } catch (JSONException ignored) {}
        }
        this.c = customClassName != null ? customClassName : adapterClassName;
        // responseInfo is dereferenced here, so it must not be null.
        this.g = responseInfo.c();
        this.j = responseInfo;
        // Integer division truncates, so a reading of 5,432 is stored as 5.
        this.h = j4.t_2.b().a() / 1000L;
        // When the s6 flag is off or responseConfig is null, k is a new empty Bundle.
        this.k = ((Boolean) k4.y_2.c().b(br.s6)).booleanValue() && responseConfig != null
                ? responseConfig.j : new Bundle();
        // Empty rather than null when the w8 flag is off, responseConfig is null, or its h is
        // empty.
        this.i = ((Boolean) k4.y_2.c().b(br.w8)).booleanValue() && responseConfig != null
                && !TextUtils.isEmpty(responseConfig.h) ? responseConfig.h : "";
    }

    @Override
    public final Bundle c() {
        return this.k;
    }

    public final long d() {
        return this.h;
    }

    @Override
    public final k4.w4_2 e() {
        kz1 info = this.j;
        if (info != null) {
            return info.a();
        }
        return null;
    }

    @Override
    public final String f() {
        return this.e;
    }

    @Override
    public final String g() {
        return this.c;
    }

    @Override
    public final String h() {
        return this.d;
    }

    public final String i() {
        return this.i;
    }

    @Override
    public final List j() {
        return this.g;
    }

    public final String k() {
        return this.f;
    }
}
