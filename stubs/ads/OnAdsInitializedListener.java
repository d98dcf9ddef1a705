// Stand-in for the ad service: told when the ad service has started.
package ads;

import android.content.Context;

public interface OnAdsInitializedListener {
    void onAdsInitialized(Context context);
}
