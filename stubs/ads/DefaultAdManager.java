// Stand-in for the ad service: no ad network; it answers on the main thread as the service does
// (started, interstitial loaded, interstitial closed), logs each interstitial it is asked to show,
// and its banner is a plain placeholder view, shown while ads are enabled.
package ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class DefaultAdManager implements AdManager {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final TextView bannerView;
    private OnAdLoadedListener loadedListener;
    private OnAdClosedListener closedListener;
    private OnAdsInitializedListener initializedListener;

    public DefaultAdManager(Context context) {
        this.context = context;
        bannerView = new TextView(context);
        bannerView.setText("Ad");
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setTextColor(Color.WHITE);
        bannerView.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        bannerView.setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
        bannerView.setVisibility(View.GONE);
    }

    public void setOnAdLoadedListener(OnAdLoadedListener listener) {
        loadedListener = listener;
    }

    public void setOnAdClosedListener(OnAdClosedListener listener) {
        closedListener = listener;
    }

    public void setOnInitializedListener(OnAdsInitializedListener listener) {
        initializedListener = listener;
    }

    public void initialize() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (initializedListener != null)
                    initializedListener.onAdsInitialized(context);
            }
        });
    }

    public void setPrimaryAdUnitId(char[] adUnitId) {
    }

    public void setSecondaryAdUnitId(char[] adUnitId) {
    }

    public View getBannerView() {
        return bannerView;
    }

    public void loadInterstitial() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (loadedListener != null)
                    loadedListener.onAdLoaded(context);
            }
        });
    }

    public void showInterstitial() {
        Log.i("DefaultAdManager", "interstitial shown");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (closedListener != null)
                    closedListener.onAdClosed(context);
            }
        });
    }

    public void enableAds() {
        bannerView.setVisibility(View.VISIBLE);
    }

    public void disableAds() {
        bannerView.setVisibility(View.GONE);
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
    }
}
