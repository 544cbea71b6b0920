/*
 * Adapts the Mediabrix SDK to MoPub's custom interstitial contract, reporting results through the
 * listener MoPub passes to loadInterstitial. Initialize must run first with an Activity that
 * implements IAdEventsListener, because it sets the static sInitialized flag that loadInterstitial
 * and MediabrixRewardedVideo both check. loadInterstitial passes the MoreFunAdAPI gates, stores
 * the listener and context, and asks Mediabrix to load the configured target. onAdReady then sets
 * mAdIsReady and reports the load, after which showInterstitial can display the ad. Each SDK
 * callback acts only when its target string equals mAdType, so events for other targets are
 * ignored.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;

import com.ralvidor.morefunadapi.MoreFunAdAPI;
import com.ralvidor.morefunadapi.MoreFunAdAPI.AdLogType;
import com.ralvidor.morefunadapi.MoreFunAdAPI.AdNetwork;
import com.ralvidor.morefunadapi.MoreFunAdAPI.LogLevel;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;

import java.util.HashMap;
import java.util.Map;

public class MediabrixInterstitial extends CustomEventInterstitial implements IAdEventsListener {
    public static final String BASE_URL = "http://mobile.mediabrix.com/v2/manifest";
    public static final String AD_TARGET_FLEX = "Android_Flex";
    public static final String AD_TARGET_REWARD = "Android_Rewards";
    public static final String AD_TARGET_VIEWS = "Android_Views";

    private static final String APP_ID_KEY = "appId";

    /**
     * Overwritten by every constructor call and cleared by onInvalidate, so getInstance returns
     * the most recently constructed adapter or null.
     */
    private static MediabrixInterstitial sInstance;
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    private String mAdType = AD_TARGET_FLEX;
    private boolean mAdIsReady=false;
    private Context mMainContext=null;
    /**
     * Shared with MediabrixRewardedVideo, which refuses to initialize while this is false.
     */
    public static boolean sInitialized=false;



    public static MediabrixInterstitial getInstance() {
        return sInstance;
    }

    public MediabrixInterstitial() {
        MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial, "MediabrixInterstitial static instance set.");
        sInstance = this;
    }

    /**
     * Registers the given Activity with Mediabrix as its event listener, not this adapter object.
     * If the Activity does not implement IAdEventsListener, Mediabrix is never initialized,
     * sInitialized stays false, and every later load fails.
     */
    public static void Initialize(Activity mainActivity) {
        MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial, "Initialize");
        if (mainActivity instanceof IAdEventsListener) {
            String appId = MoreFunAdAPI.getAdId(AdNetwork.Mediabrix, MoreFunAdAPI.IdType.AppId);
            MediabrixAPI.getInstance().initialize(mainActivity, BASE_URL, appId, (IAdEventsListener) mainActivity);
            sInitialized = true;
        } else {
            MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial, "Initialize - Fail");
        }
    }


    @Override
    protected void loadInterstitial(Context context,
            CustomEventInterstitialListener customEventInterstitialListener,
            Map<String, Object> localExtras, Map<String, String> serverExtras) {

        MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                "loadInterstitial - start.");
        // These two early exits report CANCELLED through the listener argument, before
        // mCustomEventInterstitialListener is stored.
        if (!MoreFunAdAPI.hasInitializationTimeElapsed()) {
            MoreFunAdAPI.MFLog(LogLevel.Error, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "loadInterstitial - failed - ad network is not ready.");
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.CANCELLED);
            return;
        }

        if (!MoreFunAdAPI.getEnabled(AdNetwork.Mediabrix)) {
            MoreFunAdAPI.MFLog(LogLevel.Error, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "loadInterstitial - failed - ad network is set to disabled.");
            customEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.CANCELLED);
            return;
        }
        // Stored before the configuration check so that the failure below and all later SDK
        // callbacks report through this listener.
        mCustomEventInterstitialListener = customEventInterstitialListener;


        // The context must be both an Activity and an IAdEventsListener. Only such a context is
        // stored, which is what lets showInterstitial cast mMainContext to Activity.
        if (!sInitialized || !(context instanceof Activity)
                || !(context instanceof IAdEventsListener)) {
            MoreFunAdAPI.MFLog(LogLevel.Error, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "loadInterstitial - failed");
            mCustomEventInterstitialListener
                    .onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }
        mMainContext = context;
        // Replaces the AD_TARGET_FLEX default with the configured target. The callbacks compare
        // against this value, so a target the SDK reports under a different name is ignored.
        mAdType = MoreFunAdAPI.getAdId(AdNetwork.Mediabrix, MoreFunAdAPI.IdType.AdType);

        HashMap<String,String> mbrixVars = new HashMap<>();
        MediabrixAPI.getInstance().load(mMainContext, mAdType, mbrixVars);
    }

    @Override
    protected void showInterstitial() {
        // mAdIsReady is set only by onAdReady, and mMainContext only by a load that passed every
        // check.
        if(mAdIsReady && mMainContext!=null ) {
            MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "showInterstitial - Interstitial ad shown.");
            Activity mainActivity = (Activity)mMainContext;
            MediabrixAPI.getInstance().show(mMainContext, mAdType);
            // The shown event is posted to the UI thread through the stored Activity instead of
            // being called on the current thread.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                mCustomEventInterstitialListener.onInterstitialShown();
                }
            });
        } else {
            MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "showInterstitial - Tried to show a an interstitial ad before it finished loading. Please try again.");
        }

    }

    @Override
    protected void onInvalidate() {
        MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                "onInvalidate.");
        sInstance = null;
    }

    private boolean extrasAreValid(Map<String, String> serverExtras) {
        return serverExtras.containsKey(APP_ID_KEY);
    }

    @Override
    public void onStarted(String target) {
        if (target.equals(mAdType)) {
            MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "onServiceStarted");
        }
    }

    @Override
    public void onAdReady(String target) {
        // For example, if mAdType is AD_TARGET_FLEX, a ready event for AD_TARGET_REWARD is left to
        // the rewarded adapter.
        if (target.equals(mAdType)) {
            MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "onAdReady: " + target);
            mAdIsReady = true;
            mCustomEventInterstitialListener.onInterstitialLoaded();
        }
    }

    @Override
    public void onAdUnavailable(String target) {
        if (target.equals(mAdType)) {
            MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                    "onAdUnavailable: " + target);
            // An unavailable ad for this target is reported to MoPub as no fill.
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
        }
    }

    @Override
    public void onAdRewardConfirmation(String target) {
        MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                "onAdRewardConfirmation - onAdRewardConfirmation");
        if (target.equals(mAdType)) {
        }
    }

    @Override
    public void onAdClosed(String target) {
        MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.Interstitial,
                "onAdClosed");
        if (target.equals(mAdType)) {
            mCustomEventInterstitialListener.onInterstitialDismissed();
        }
    }
}
