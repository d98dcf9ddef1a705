/*
 * Holds four view ids, the edit, save and back buttons and the value field, as constants for other
 * code.
 */
package app.res.ui;

public final class ResourceIdsFour {
    public static final int firstId =
            R.id.btn_edit_base;
    public static final int secondId =
            R.id.btn_save_base;
    public static final int thirdId =
            R.id.edit_value_base;
    public static final int fourthId =
            R.id.btn_back_base;
}
