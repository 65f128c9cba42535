/*
 * Builds the app's long-lived services once in onCreate and keeps them for the whole process,
 * reachable through the static getInstance. Both data providers use the release base URL. One
 * AppSessionProvider is shared by ChannelSwitcher and EventProcessor, the channel switcher goes
 * into TalkEngine, and AdsProcessor gets the BillingProcessor, so the construction order follows
 * these dependencies. A lifecycle callback counts started activities to tell foreground from
 * background, and the chosen theme is kept in the "settings" shared preferences.
 */
package com.zenbenex.cbline;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.zenbenex.cbline.appimpl.AppSessionProvider;
import com.zenbenex.cbline.domain.models.ProfileInfoData;
import com.zenbenex.cbline.fragments.contacts.ContactProcessor;
import com.zenbenex.cbline.net.AppRtfDataProvider;
import com.zenbenex.cbline.net.ChannelsDataProvider;
import com.zenbenex.cbline.phone_verification.PhoneVerifier;
import com.zenbenex.cbline.talk_engine.TalkEngine;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.analytics.FirebaseAnalytics;

import ru.nortevel.cbline.R;

/**
 * The application: creates the data providers, the talk engine and the processors once, on the
 * main thread, and hands them to the screens.
 */
public class ApplicationCBLine extends Application {

    private static final String SETTINGS = "settings";
    private static final String THEME = "theme";

    /**
     * Null until onCreate runs; getInstance returns whatever is set here, so a caller before that
     * point gets null.
     */
    private static ApplicationCBLine instance;

    private AppRtfDataProvider dataProvider;
    private ChannelsDataProvider channelsDataProvider;
    private ChannelSwitcher channelSwitcher;
    private TalkEngine talkEngine;
    private EventProcessor eventProcessor;
    private BillingProcessor billingProcessor;
    private AdsProcessor adsProcessor;
    private PhoneVerifier phoneVerifier;
    private ContactProcessor contactProcessor;
    private ProfileInfoData profileData;
    /**
     * Started minus stopped activities: it rises on each onActivityStarted and falls on each
     * onActivityStopped, and nothing else in this class changes it.
     */
    private int startedActivities;

    public static ApplicationCBLine getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        // Set first: field initialisers of screens read it.
        instance = this;
        super.onCreate();

        String baseUrl = getString(R.string.base_url_release);
        dataProvider = new AppRtfDataProvider(baseUrl);
        channelsDataProvider = new ChannelsDataProvider(baseUrl);
        AppSessionProvider sessionProvider = new AppSessionProvider(this);
        // ChannelSwitcher must exist before TalkEngine, which takes it, and the same
        // sessionProvider goes to EventProcessor so both work on one session.
        channelSwitcher = new ChannelSwitcher(this, dataProvider, sessionProvider);
        talkEngine = new TalkEngine(this, channelsDataProvider, channelSwitcher);
        eventProcessor = new EventProcessor(this, dataProvider, sessionProvider);
        // BillingProcessor is built before AdsProcessor, which takes it; its constructor queries
        // purchases at once.
        billingProcessor = new BillingProcessor(this);
        adsProcessor = new AdsProcessor(billingProcessor);
        phoneVerifier = new PhoneVerifier(this);
        contactProcessor = new ContactProcessor(this);

        // Counting goes by start and stop, not by screen: A started, B started, A stopped leaves
        // 1, so the app is not in background.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * True only when Google Play services answer SUCCESS; any other result, such as services
     * missing or needing an update, gives false.
     */
    public static boolean isMapsSupported(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * True while no screen of the app is started.
     */
    public boolean isInBackground() {
        // Using <= 0 also treats a count that went negative as background.
        return startedActivities <= 0;
    }

    /**
     * Steps through the favourite channels on the external channel commands.
     */
    public ChannelSwitcher getChannelSwitcher() {
        return channelSwitcher;
    }

    public TalkEngine getTalkEngine() {
        return talkEngine;
    }

    public AppRtfDataProvider getDataProvider() {
        return dataProvider;
    }

    public ChannelsDataProvider getChannelsDataProvider() {
        return channelsDataProvider;
    }

    public EventProcessor getEventProcessor() {
        return eventProcessor;
    }

    public BillingProcessor getBillingProcessor() {
        return billingProcessor;
    }

    public AdsProcessor getAdsProcessor() {
        return adsProcessor;
    }

    public PhoneVerifier getPhoneVerifier() {
        return phoneVerifier;
    }

    public ContactProcessor getContactProcessor() {
        return contactProcessor;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        // Fetched from the Firebase library on each call rather than kept in a field.
        return FirebaseAnalytics.getInstance(this);
    }

    /**
     * The signed-in user's profile, loaded once a session exists; null before.
     */
    public ProfileInfoData getProfileData() {
        return profileData;
    }

    public void setProfileData(ProfileInfoData profileData) {
        this.profileData = profileData;
    }

    /**
     * 0 is the base theme, any other value the dark one.
     */
    public int getCurrentTheme() {
        // Read from preferences on each call; with nothing saved, the default 0 gives the base
        // theme.
        return getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getInt(THEME, 0);
    }

    public void saveTheme(int theme) {
        SharedPreferences.Editor editor = getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit();
        editor.putInt(THEME, theme);
        // apply writes to disk in the background, but a following getCurrentTheme in this process
        // already reads the new value.
        editor.apply();
    }
}
