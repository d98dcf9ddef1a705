package app.resources;

/**
 * Holds a hardcoded ID, which goes stale if resource IDs regenerate.
 */
public final class ResourceConstants {
    // Raw Android resource ID
    public static final int resourceId = 2131230833;
}
