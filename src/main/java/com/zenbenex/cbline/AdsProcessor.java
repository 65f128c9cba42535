/*
 * Decides whether ads run from the billing activation state and drives Appodeal interstitials,
 * banners and rewarded videos. A caller hands an AdsCallback to showInterstitial or
 * showRewardVideo; it is kept in a static field until an ad event settles it through onAdsShowed
 * or onAdsCancelled, which call it once and clear it. useAdds is first read in init and then kept
 * current by onActivationChanged through the listener registered in the constructor. When a
 * rewarded video is not ready, a progress dialog waits and a loading callback shows the video once
 * the load event arrives.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.zenbenex.cbline.fragments.dialogs.VideoLoadingProgressDialog;
import com.zenbenex.cbline.talk_engine.handlers.UserAnalytics;
import com.zenbenex.utils.SLog;
import com.appodeal.ads.Appodeal;
import com.appodeal.ads.InterstitialCallbacks;
import com.appodeal.ads.RewardedVideoCallbacks;
import com.appodeal.ads.initializing.ApdInitializationCallback;
import com.appodeal.ads.initializing.ApdInitializationError;
import com.appodeal.consent.Consent;
import com.appodeal.consent.ConsentForm;
import com.appodeal.consent.ConsentFormListener;
import com.appodeal.consent.ConsentManagerError;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;

import ru.nortevel.cbline.R;

public class AdsProcessor implements BillingProcessor.ActivationListener {
    /**
     * Key in the "ads" preferences holding the interstitial request count; a missing value reads
     * as 1.
     */
    public static final String INTERSTITIAL_COUNTER = "interstitial_counter";

    private final BillingProcessor billingProcessor;
    /**
     * Static, so it is shared by every instance and by the Appodeal listeners; each show call that
     * stores a callback replaces whatever was stored before.
     */
    private static AdsCallback adsCallback;
    private boolean isInitialized;

    /**
     * Both flags are set by the load callbacks; only the interstitial flag is reset on a failed
     * load.
     */
    private static boolean isInterstitialLoaded;
    private static boolean isRewardedVideoLoaded;
    private static RewardVideoLoadingCallback rewardVideoLoadingCallback;


    public static final int ADS_TYPES = Appodeal.INTERSTITIAL | Appodeal.BANNER | Appodeal.REWARDED_VIDEO;
    private boolean useAdds = true;
    /**
     * The counter is stored per request, so with a period of 4 the calls that read 1, 2 and 3 only
     * increment it, and the call that reads 4 tries to show an ad.
     */
    public static final int INT_PERIOD = 4;

    public AdsProcessor(BillingProcessor billingProcessor) {
        this.billingProcessor = billingProcessor;
        // Registering here lets activation changes reach onActivationChanged for as long as the
        // billing processor keeps its listeners.
        this.billingProcessor.addActivationListener(this);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ads", Context.MODE_PRIVATE);
    }

    public void init(final Activity activity) {
        Appodeal.setInterstitialCallbacks(new InterstitialCallbacks() {
            @Override
            public void onInterstitialLoaded(boolean isPrecache) {
                SLog.d("showInterstitial", "onInterstitialLoaded");
                isInterstitialLoaded = true;
            }

            @Override
            public void onInterstitialFailedToLoad() {
                SLog.d("showInterstitial", "onInterstitialFailedToLoad");
                isInterstitialLoaded = false;

                // A failed load settles any pending caller as continue, so the caller does not
                // wait on an ad that will not come.
                onAdsShowed();
            }

            @Override
            public void onInterstitialShown() {
                SLog.d("showInterstitial", "onInterstitialShown");
            }

            @Override
            public void onInterstitialShowFailed() {
                SLog.d("showInterstitial", "onInterstitialShowFailed");

                // A failed show also lets the caller go on rather than leaving it pending.
                onAdsShowed();
            }

            @Override
            public void onInterstitialClicked() {
                SLog.d("showInterstitial", "onInterstitialClicked");
            }

            @Override
            public void onInterstitialClosed() {
                SLog.d("showInterstitial", "onInterstitialClosed");

                onAdsShowed();

                // The analytics event is only sent on close, not when the interstitial is shown.
                sendAdsShowed(UserAnalytics.ADS_TYPE_INTERSTITIAL);
            }

            @Override
            public void onInterstitialExpired() {
                SLog.d("showInterstitial", "onInterstitialExpired");
            }
        });

        Appodeal.setRewardedVideoCallbacks(new RewardedVideoCallbacks() {

            @Override
            public void onRewardedVideoLoaded(boolean precache) {
                isRewardedVideoLoaded = true;
                // Non-null only while showRewardVideo is waiting with its progress dialog;
                // otherwise a load just sets the flag.
                if (rewardVideoLoadingCallback != null) {
                    rewardVideoLoadingCallback.onLoaded();
                }
                SLog.d("showInterstitial", "onRewardedVideoLoaded " + precache);
            }

            @Override
            public void onRewardedVideoFailedToLoad() {
                SLog.d("showInterstitial", "onRewardedVideoFailedToLoad");
            }

            @Override
            public void onRewardedVideoShown() {
                SLog.d("showInterstitial", "onRewardedVideoShown");
            }

            @Override
            public void onRewardedVideoShowFailed() {
                SLog.d("showInterstitial", "onRewardedVideoShowFailed");

                // Unlike a failed interstitial show, a failed rewarded video cancels the caller.
                onAdsCancelled();
            }

            // Only a finished video continues the caller; closing it early cancels it.
            @Override
            public void onRewardedVideoFinished(double amount, String name) {
                onAdsShowed();

                sendAdsShowed(UserAnalytics.ADS_TYPE_REWARDED);

                SLog.d("showInterstitial", "onRewardedVideoFinished");
            }

            @Override
            public void onRewardedVideoClosed(boolean finished) {
                SLog.d("showInterstitial", "onRewardedVideoClosed");

                if (!finished) {
                    onAdsCancelled();
                }
            }

            @Override
            public void onRewardedVideoExpired() {
                SLog.d("showInterstitial", "onRewardedVideoExpired");
            }

            @Override
            public void onRewardedVideoClicked() {
                SLog.d("showInterstitial", "onRewardedVideoClicked");
            }
        });

        Appodeal.setBannerViewId(R.id.appodealBannerView);

        // The callbacks above are registered even when ads are off, so they are already in place
        // if ads are later used.
        useAdds = !billingProcessor.isActivated();

        if (useAdds) {
            checkInit(activity);
        }
    }

    /**
     * Logs an event named "ads_showed_" followed by the type string, with no parameters.
     */
    private void sendAdsShowed(String type) {
        FirebaseAnalytics firebaseAnalytics = ApplicationCBLine.getInstance().getFirebaseAnalytics();
        firebaseAnalytics.logEvent("ads_showed_" + type, null);
    }

    /**
     * The guard is per instance, so one AdsProcessor calls Appodeal.initialize at most once
     * through this path.
     */
    private void checkInit(Activity activity) {
        if (!isInitialized) {
            initializeAppodeal(activity);

            isInitialized = true;
        }
    }

    private void initializeAppodeal(Activity activity) {
        // The key comes from string resources; errors passed to the callback are ignored.
        Appodeal.initialize(activity, activity.getString(R.string.appodeal_key), ADS_TYPES, new ApdInitializationCallback() {
            @Override
            public void onInitializationFinished(List<ApdInitializationError> errors) {

            }
        });
    }

    /**
     * The form shows itself as soon as it loads; only a load error leads to Appodeal being
     * initialized from here, and that call bypasses the isInitialized guard.
     */
    void showConsent(Activity activity) {

        ConsentFormListener listener = new ConsentFormListener() {
            @Override
            public void onConsentFormLoaded(ConsentForm form) { form.show(); }
            @Override
            public void onConsentFormOpened() {}
            @Override
            public void onConsentFormClosed(Consent consent) {
                super.onConsentFormClosed(consent);
            }
            @Override
            public void onConsentFormError(ConsentManagerError error) {
                initializeAppodeal(activity);
            }
        };

        ConsentForm consentForm = new ConsentForm(activity, listener);
        consentForm.load();
    }

    /**
     * Calling then clearing means a second ad event for the same show finds null and does nothing.
     */
    private void onAdsShowed() {
        if (adsCallback != null) {
            adsCallback.onContinue();

            adsCallback = null;
        }
    }

    private void onAdsCancelled() {
        if (adsCallback != null) {
            adsCallback.onCancel();

            adsCallback = null;
        }
    }

    /**
     * Returns true only when an interstitial is actually shown, and then the callback is settled
     * later by an ad event; on false the callback has already been continued.
     */
    public boolean showInterstitial(final Activity activity, final AdsCallback adsCallback) {
        if (useAdds) {
            checkInit(activity);

            SharedPreferences prefs = getPrefs(activity);

            //show every 4 time
            long interstitialCounter = prefs.getLong(INTERSTITIAL_COUNTER, 1);

            if (interstitialCounter % INT_PERIOD == 0) {
                if (isInterstitialLoaded) {
                    // The count advances only when the ad is shown; if the count reads 4 and
                    // nothing is loaded, it stays 4, so the next call tries again instead of
                    // waiting four more requests.
                    prefs.edit().putLong(INTERSTITIAL_COUNTER, interstitialCounter + 1).apply();

                    AdsProcessor.adsCallback = adsCallback;

                    Appodeal.show(activity,  Appodeal.INTERSTITIAL);

                    return true;
                }
            } else {
                prefs.edit().putLong(INTERSTITIAL_COUNTER, interstitialCounter + 1).apply();
            }
        }

        // Reached when ads are off, when the period has not come round, or when no interstitial is
        // loaded yet.
        adsCallback.onContinue();

        return false;
    }

    public void showBannerView(Activity activity)  {
        if (useAdds) {
            checkInit(activity);

            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }

    /**
     * Same steps as showBannerView, so the banner is shown again when the screen resumes.
     */
    public void onResumeBannerView(Activity activity) {
        if (useAdds) {
            checkInit(activity);

            Appodeal.show(activity, Appodeal.BANNER_VIEW);
        }
    }



    public boolean isIsRewardedVideoLoaded() {
        return isRewardedVideoLoaded;
    }

    /**
     * Unlike showInterstitial there is no period; every call while ads are on stores the callback
     * and either shows a loaded video or waits for one.
     */
    public void showRewardVideo(final Activity activity, final AdsCallback adsCallback) {
        if (useAdds) {

            checkInit(activity);

            AdsProcessor.adsCallback = adsCallback;


            SLog.d("showRewardVideo", "showRewardVideo");

            if (isRewardedVideoLoaded) {
                Appodeal.show(activity,  Appodeal.REWARDED_VIDEO);
            } else {
                final VideoLoadingProgressDialog videoLoadingProgressDialog = new VideoLoadingProgressDialog(activity) {
                    @Override
                    public void onCancelClick() {
                        super.onCancelClick();

                        // Clearing the loading callback stops a video that loads after cancel from
                        // being shown; clearing the pending one keeps a later ad event from
                        // continuing it.
                        rewardVideoLoadingCallback = null;
                        AdsProcessor.adsCallback = null;

                        adsCallback.onCancel();
                    }
                };

                rewardVideoLoadingCallback = new RewardVideoLoadingCallback() {
                    @Override
                    public void onLoaded() {
                        // Cleared first so a later load event does not show a second video.
                        rewardVideoLoadingCallback = null;

                        videoLoadingProgressDialog.hide();

                        Appodeal.show(activity,  Appodeal.REWARDED_VIDEO);
                    }
                };

                // The dialog stays until a load arrives or the user cancels; a failed load does
                // not close it.
                videoLoadingProgressDialog.show();
            }
        } else {
            // No ads while activated: the caller goes on at once.
            adsCallback.onContinue();
        }
    }

    @Override
    public void onActivationChanged(boolean isActive) {
        // Only later show calls see the new value; a pending callback is left as it is.
        this.useAdds = !isActive;

        if (isActive) {
            // Only the banner is torn down; interstitial and rewarded video state are kept.
            Appodeal.destroy(Appodeal.BANNER);
        }
    }

    public interface AdsCallback {
        void onCancel();
        void onContinue();
    }

    public interface RewardVideoLoadingCallback {
        void onLoaded();
    }

    /**
     * onResume has an empty body, so calling it has no effect.
     */
    public static class ResumeTask {
        void onResume() {
        }


    }
}
