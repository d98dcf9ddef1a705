/*
 * Stores an activity, one of its views and whether to fit the height. refresh reads the display
 * size in pixels and writes it into the view's existing layout params.
 */
package layout;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

/**
 * Fits a screen's inner layout to the current screen: its width always, its height too when
 * fitHeight is set. Called again on each configuration change, such as a rotation.
 */
public class LayoutHelper {
    private final Activity activity;
    private final View view;
    private final boolean fitHeight;

    public LayoutHelper(Activity activity, View view, boolean fitHeight) {
        this.activity = activity;
        this.view = view;
        this.fitHeight = fitHeight;
    }

    public void refresh() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // refresh needs the view to have layout params already, as it does once it is inflated
        // into a parent.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = metrics.widthPixels;
        if (fitHeight)
            params.height = metrics.heightPixels;
        // Calling setLayoutParams is what requests a new layout; changing the fields alone would
        // not redraw the view.
        view.setLayoutParams(params);
    }
}
