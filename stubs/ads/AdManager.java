// Stand-in for the ad service: the interface of its ad manager, with the members the app calls.
package ads;

import android.view.View;

public interface AdManager {
    void setOnAdLoadedListener(OnAdLoadedListener listener);

    void setOnAdClosedListener(OnAdClosedListener listener);

    void setOnInitializedListener(OnAdsInitializedListener listener);

    void initialize();

    void setPrimaryAdUnitId(char[] adUnitId);

    void setSecondaryAdUnitId(char[] adUnitId);

    View getBannerView();

    void loadInterstitial();

    void showInterstitial();

    void enableAds();

    void disableAds();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();
}
