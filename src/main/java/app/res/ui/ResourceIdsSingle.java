/*
 * Holds the library icon view id as a constant for other code.
 */
package app.res.ui;

public final class ResourceIdsSingle {
    public static final int resourceId =
            R.id.library_icon;
}
