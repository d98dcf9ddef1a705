// Stand-in for the consent service: privacy options are always required, and its revoke dialog
// shows the given title and message and calls the listener when the user confirms.
package consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ConsentManager {
    private OnConsentRevokedListener listener;

    public static ConsentManager getInstance(Context context, char[] appId) {
        return new ConsentManager();
    }

    public void setOnConsentRevokedListener(OnConsentRevokedListener listener) {
        this.listener = listener;
    }

    public boolean isPrivacyOptionsRequired() {
        return true;
    }

    public void showRevokeDialog(final Activity activity, String title, String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (listener != null)
                    listener.onConsentRevoked(activity);
            }
        });
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.show();
    }
}
