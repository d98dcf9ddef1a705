// Stand-in for the ad service: told when an interstitial has loaded.
package ads;

import android.content.Context;

public interface OnAdLoadedListener {
    void onAdLoaded(Context context);
}
