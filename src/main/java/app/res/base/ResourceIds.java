/*
 * Exposes the app name string resource id as a constant for other code.
 */
package app.res.base;

public final class ResourceIds {
    public static final int resourceId = R.string.app_name;
}
