/*
 * Holds the scan and add-device button ids as constants for other code.
 */
package app.res.ui;

public final class ResourceIdsTwo {
    public static final int firstId =
            R.id.btn_scan;
    public static final int secondId =
            R.id.btn_add_device;
}
