/*
 * Checks single pieces of the ad code in isolation. Each is built from hand-made parts, and the
 * test asserts on what comes back: fresh objects on every call, which parts end up in their
 * fields, the script sent to a page for an event, and the name and time an l11 reports.
 */
package com.google.android.gms.internal.ads;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdPiecesTest {
    private static final String CUSTOM_EVENT =
            "com.google.android.gms.ads.mediation.customevent.CustomEventAdapter";

    @Test
    public void componentHandsOutNewSubcomponentsAndTimersFromItsProviders() {
        oo0 component = new oo0(new vm0(), new ar0(), new it2(), new nr0(), new wp2(), null);
        uu0 first = component.g();
        // A second call must give a different object, so nothing here may be cached.
        assertNotSame(first, component.g());
        assertSame(component, ((to0) first).a);

        k41 timer = component.i();
        assertNotSame(timer, component.i());
        // Field a of the object from i must be the very object c returns, and field b must be what
        // b gives on the result of o0 for this component.
        assertSame(component.c(), timer.a);
        assertSame(oo0.o0(component).b(), timer.b);
    }

    @Test
    public void dispatchesEventsAsScriptAndDropsParametersThatAreNotJson() {
        List<String> scripts = new ArrayList<>();
        p00 page = new p00() {
            @Override
            public void p(String script) {
                scripts.add(script);
            }

            @Override
            public void u(String name, String json) {
            }
        };
        // The event name is quoted into the script and the map is written as JSON, with an empty
        // function as a fallback when AFMA_ReceiveMessage is not defined.
        o00.a(page, "x", Collections.singletonMap("a", 1));
        assertEquals(Collections.singletonList(
                "(window.AFMA_ReceiveMessage || function() {})('x',{\"a\":1});"), scripts);

        // NaN cannot be written as JSON, so the test expects no second script and no exception.
        o00.a(page, "y", Collections.singletonMap("a", Double.NaN));
        assertEquals(1, scripts.size());
    }

    @Test
    public void reportsCustomEventClassNameOrAdapterNameAndWholeSeconds() throws Exception {
        kz1 info = new kz1(new ArrayList(), null);
        JSONObject wrapped = new JSONObject().put("class_name", "com.example.Wrapped");
        // Whole seconds are taken by flooring milliseconds on both sides of the constructor, so d
        // must fall between them.
        long before = System.currentTimeMillis() / 1000;
        l11 custom = new l11(new zn2("id", wrapped), CUSTOM_EVENT, info, null, "adapter");
        long after = System.currentTimeMillis() / 1000;
        assertEquals("com.example.Wrapped", custom.g());
        assertTrue(custom.d() >= before && custom.d() <= after);

        // Without class_name in the JSON, the adapter name passed in is reported; for a name other
        // than the custom event class, class_name is ignored.
        assertEquals(CUSTOM_EVENT,
                new l11(new zn2("id", new JSONObject()), CUSTOM_EVENT, info, null, "adapter").g());
        assertEquals("com.example.Adapter",
                new l11(new zn2("id", wrapped), "com.example.Adapter", info, null, "adapter").g());
    }

    @Test
    public void buildsNewObjectPerCallFromCurrentSource() {
        bm1 source = new bm1();
        ll1 factory = new ll1(c54.a(source), c54.a(new Object()));
        g91 first = (g91) factory.b();
        assertNotSame(first, factory.b());
        // The built object holds the source given to the first c54.a call; the object given to the
        // second does not reach b, where of0.a is expected instead.
        assertSame(source, first.a);
        assertSame(of0.a, first.b);
    }
}
