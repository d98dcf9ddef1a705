// Stand-in for the ad service: told when a shown interstitial is closed.
package ads;

import android.content.Context;

public interface OnAdClosedListener {
    void onAdClosed(Context context);
}
