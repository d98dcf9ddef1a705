/*
 * Keeps an ordered list of distinct permission names. hasPermissions checks every one against the
 * context on each call, while requestPermissions asks the activity for the whole list under
 * REQUEST_CODE. The answer arrives in the activity's callback, which can recognise it by comparing
 * its code with getRequestCode.
 */
package permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the runtime permissions a screen or service needs, tells whether all are granted and
 * asks the user for the missing ones.
 */
public class PermissionChecker {
    private static final int REQUEST_CODE = 1001;

    private final Context context;
    private final List<String> permissions = new ArrayList<String>();

    public PermissionChecker(Context context) {
        this.context = context;
    }

    public void addPermission(String permission) {
        // contains keeps the list free of duplicates, so a permission added twice is asked for
        // once.
        if (!permissions.contains(permission))
            permissions.add(permission);
    }

    public boolean hasPermissions() {
        // When no permissions were added, nothing can be missing, so this returns true.
        return missingPermissions().length == 0;
    }

    /**
     * Asks for all of them, so that an answer always reaches the activity's
     * onRequestPermissionsResult under getRequestCode(); granted ones are answered at once.
     */
    public void requestPermissions(Activity activity) {
        // Activity.requestPermissions exists from API 23 on.
        activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
    }

    public int getRequestCode() {
        return REQUEST_CODE;
    }

    private String[] missingPermissions() {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            // The check runs fresh on each call, so a grant or revocation in Settings is seen
            // without any caching.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                missing.add(permission);
        }
        return missing.toArray(new String[0]);
    }
}
