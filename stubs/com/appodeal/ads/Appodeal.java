// Stand-in for the ad service's SDK (appodeal). No ad network is reachable, so no ad is ever
// loaded: initialize finishes without errors and then every requested interstitial and rewarded
// video reports a failed load (no fill); show() of any type shows nothing and returns false.
// Events come on the main thread, as the real SDK's do.
package com.appodeal.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;

import java.util.ArrayList;

public class Appodeal {
    private static final String TAG = "Appodeal";

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_VIEW = 64;
    public static final int REWARDED_VIDEO = 128;

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static InterstitialCallbacks interstitialCallbacks;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    public static void setInterstitialCallbacks(InterstitialCallbacks callbacks) {
        interstitialCallbacks = callbacks;
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    /**
     * Ignored here, so no banner is ever placed in a view; the SDK uses this id to find the view
     * that shows banners.
     */
    public static void setBannerViewId(int id) {
    }

    public static void initialize(Activity activity, String appKey, final int adTypes,
                                  final ApdInitializationCallback callback) {
        Log.d(TAG, "initialize " + adTypes);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onInitializationFinished(new ArrayList<ApdInitializationError>());
                }
                // Caching starts for the requested types and finds no fill.
                if ((adTypes & INTERSTITIAL) == INTERSTITIAL && interstitialCallbacks != null) {
                    interstitialCallbacks.onInterstitialFailedToLoad();
                }
                if ((adTypes & REWARDED_VIDEO) == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
                    rewardedVideoCallbacks.onRewardedVideoFailedToLoad();
                }
            }
        });
    }

    public static boolean show(Activity activity, int adType) {
        Log.d(TAG, "show " + adType + ": nothing loaded");
        return false;
    }

    /**
     * Only logs here; the SDK would release the ads of the given types.
     */
    public static void destroy(int adTypes) {
        Log.d(TAG, "destroy " + adTypes);
    }
}
