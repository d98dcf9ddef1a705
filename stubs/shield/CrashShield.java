// Stand-in for the SDK's crash shield: a class whose code threw is flagged for the rest of the
// process, so its guarded methods return early; the throwable is logged.
package shield;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class CrashShield {
    private static final Set<Class<?>> crashing = ConcurrentHashMap.newKeySet();

    private CrashShield() {
    }

    public static boolean isCrashing(Class<?> owner) {
        return crashing.contains(owner);
    }

    public static void handleThrowable(Throwable th, Class<?> owner) {
        crashing.add(owner);
        Log.w("CrashShield", owner.getName() + " threw and is switched off", th);
    }
}
