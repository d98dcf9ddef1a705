// Stand-in for the consent service: told when the user revokes consent.
package consent;

import android.content.Context;

public interface OnConsentRevokedListener {
    void onConsentRevoked(Context context);
}
