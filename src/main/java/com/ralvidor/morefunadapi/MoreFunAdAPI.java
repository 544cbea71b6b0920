/*
 * Wraps MoPub interstitial and rewarded-video ads, plus start-up of Tapjoy, Mediabrix and
 * Facebook, behind one static facade configured from the "morefunadapi" section of the shared
 * manifest. Instance() creates the singleton and hands it to Magic, and Initialize() runs once a
 * manifest and activity exist, building the ad objects and starting two 10-second load-check
 * chains on a scheduled executor. Each ad kind keeps its own state (Init, Loading, Failed, Ready)
 * in static fields, shared by callers, executor threads and the SDK listener classes, which
 * forward events to one registered MoreFunAdAPIListener. A failed load is retried at once up to a
 * limit, then again after 30 seconds. Placement rules decide whether a tagged show may go ahead.
 */
package com.ralvidor.morefunadapi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.jirbo.adcolony.AdColony;
import com.ralvidor.magic.IInitializable;
import com.ralvidor.magic.Magic;
import com.ralvidor.magic.Manifest;
import com.ralvidor.magic.ManifestDelegate;
import com.ralvidor.magic.NativeUtilities;
import com.mediabrix.android.api.MediabrixAPI;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MediabrixInterstitial;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.tapjoy.TJConnectListener;
import com.tapjoy.Tapjoy;
import com.unity3d.ads.android.UnityAds;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * All ad state is held in static fields, so every instance of this class, including ones made only
 * to host the inner listener classes, reads and writes the same state.
 */
public class MoreFunAdAPI implements IInitializable, ManifestDelegate {

    //region Manifest Keys
    private static final String DEBUG_ENABLED_KEY = "debug";
    private static final String ENABLED_KEY = "enabled";
    /**
     * Delay in seconds between runs of both periodic load checks, passed with TimeUnit.SECONDS.
     */
    private static final long LOAD_CHECK_TIME = 10;
    private static final String LOG_TAG = "MoreFunAdAPI";
    private static final String MANIFEST_KEY = "morefunadapi";
    private static final String NETWORKS_KEY = "networks";
    private static final String PLACEMENTS_KEY = "placements";
    private static final String VERBOSE_KEY = "verbose";
    private static final String STORE_NAME = "storename";
    private static final int FAIL_RECHECK_DELAY = 30;
    //endregion

    public enum MoreFunAdAPISkipReason {
        MoreFunAdAPISkipReasonImpressionsControl,
    }

    private static boolean sIsDebug = true;
    /**
     * Gates Debug-level output in MFLog; it stays false until Initialize reads the manifest's
     * "verbose" flag near its end, so Debug messages logged earlier in start-up are dropped.
     */
    private static boolean sVerbose = false;

    /**
     * Counts consecutive interstitial load failures; it is reset to 0 on a successful load and
     * when the delayed 30-second retry is scheduled.
     */
    private static int sLoadRetryCheckCount_Interstitial = 0;
    private static int sLoadRetryCheckCount_RewardVideo = 0;
    /**
     * With a limit of 3, the first and second retryable interstitial failures (counts 1 and 2)
     * reload at once, and the third (3 is not below 3) falls back to the delayed retry.
     */
    private static int MAX_LOAD_CHECK_RETRYS_BEFORE_FAIL_INTERSTITIAL = 3;
    /**
     * With a limit of 2, only the first retryable rewarded failure reloads at once; the second
     * already takes the 30-second path.
     */
    private static int MAX_LOAD_CHECK_RETRYS_BEFORE_FAIL_REWARDVIDEO = 2;

    //region Main
    private static Activity mMainActivity = null;
    private static Manifest mManifest = null;
    private static Placements mPlacements = null;
    private static MoPubInterstitial mMoPubInterstitial = null;
    private static MoPubInterstitialListener mListener = null;
    private static MoreFunAdAPIListener mMoreFunAdListener = null;
    /**
     * Interstitial state: Loading is set just before each load(), Ready by the loaded callback,
     * Failed by the failure callback, and Init again when an ad is shown.
     */
    private static MFAdState sAdState = MFAdState.Init;
    /**
     * Rewarded-video state, moved through the same states by the rewarded listener,
     * loadRewardedVideo and showRewarded.
     */
    private static MFAdState sVideoAdState = MFAdState.Init;
    /**
     * Future of the pending interstitial check, kept so it can be cancelled before a new one is
     * scheduled or once an ad has loaded.
     */
    private static ScheduledFuture<?> sNextLoadCheck = null;
    private static ScheduledFuture<?> sNextRewardedLoadCheck = null;
    /**
     * Created only inside Initialize; until then every schedule call throws, and the surrounding
     * catch blocks just log the failure.
     */
    private static ScheduledThreadPoolExecutor sScheduledThreadPoolExecutor = null;
    private static String sVersionName = "";
    /**
     * Stays 0 until an Initialize pass gets through its try block without throwing.
     */
    private static long sInitializationTimestampMilliseconds = 0;
    //endregion

    private static String sStoreName = "";

    private static MoreFunAdAPI _instance = null;

    //region Public Functions

    public static String getVersionName () { MoreFunAdAPI.Instance(); return sVersionName; }
    /**
     * Compares wall-clock time with the start-up stamp: stamped at 5000 ms, a call at 14999 ms
     * sees 9999 and returns false, while a call at 15000 ms returns true. It always returns false
     * before a full start-up.
     */
    public static boolean hasInitializationTimeElapsed () {
        boolean hasElapsed = false;
        if (sInitializationTimestampMilliseconds > 0) {
            long elapsed = System.currentTimeMillis() - sInitializationTimestampMilliseconds;
            hasElapsed = elapsed >= 10000; // 10 seconds
        }
        else {
            MFLog(LogLevel.Debug, "hasInitializationTimeElapsed - MoreFunAdAPI hasn't initialized yet.");
        }
        return hasElapsed;
    }

    public static String getStoreName() {
        MoreFunAdAPI.Instance();
        return sStoreName;
    }

    /**
     * Reads the list at morefunadapi/networks/<network key>/zoneids. It does not call Instance(),
     * and returns null when there is no manifest, no list or an empty list.
     */
    public static String[] getZoneIds(AdNetwork adNet) {
        String[] zoneIds = null;
        if (mManifest != null) {
            List<String> zoneList = mManifest.getValue(List.class, null, new String[]{MANIFEST_KEY, NETWORKS_KEY, adNet.getKey(), IdType.ZoneIds.getKey()});
            if(zoneList != null) {
                zoneIds = new String[zoneList.size()];
                zoneIds =  zoneList.toArray(zoneIds);
            }

            if(zoneIds == null || (zoneIds != null && zoneIds.length == 0))
            {
                zoneIds = null;
                MFLog(LogLevel.Error, "getZoneIds: Failed to find Zone Ids for " + adNet.toString());
            }

        }
        return zoneIds;
    }

    /**
     * Networks with no "enabled" entry count as enabled, so Initialize starts a listed SDK unless
     * the manifest sets it to false.
     */
    public static boolean getEnabled(AdNetwork adNet) {
        MoreFunAdAPI.Instance();
        Boolean enabled = true;
        if (mManifest != null) {
            enabled = mManifest.getValue(Boolean.class, true, new String[]{MANIFEST_KEY, "networks", adNet.getKey(), ENABLED_KEY});
        }
        if(enabled == null)
        {
            MFLog(LogLevel.Debug, "getEnabled() - default to enabled for value - " + adNet.toString());
            enabled = true;
        }
        return enabled;
    }

    /**
     * Unlike getEnabled, a missing "debug" entry gives false, and this value is passed to
     * Tapjoy.setDebugEnabled.
     */
    public static boolean getDebugEnabled(AdNetwork adNet) {
        Instance();
        Boolean enabled = false;
        if(mManifest != null)
        {
            enabled = mManifest.getValue(Boolean.class, false, new String[]{MANIFEST_KEY, "networks", adNet.getKey(), DEBUG_ENABLED_KEY});
        }
        if(enabled == null)
        {
            MFLog(LogLevel.Debug, "getDebugEnabled() - default to false - " + adNet.toString());
            enabled = false;
        }

        return enabled;
    }

    /**
     * Returns "" only when there is no manifest; otherwise it returns whatever the lookup yields
     * with a null default, so callers can get null or empty, and the failure is only logged.
     */
    public static String getAdId(AdNetwork adNet, IdType keyType) {
        MoreFunAdAPI.Instance();
        String adId = "";
        if (mManifest != null) {
            adId = mManifest.getValue(String.class, null, new String[]{MANIFEST_KEY, NETWORKS_KEY, adNet.getKey(), keyType.getKey()});
            if(NativeUtilities.isNullOrEmpty(adId))
            {
                if(adNet != null && keyType != null)
                {
                    MFLog(LogLevel.Error, "getAdId: Failed to find Id for: " + adNet.toString() + " of type: " + keyType.toString());
                }
                else
                {
                    MFLog(LogLevel.Error, "getAdId: No AdNetwork or IdType entered");
                }
            }
        }
        return adId;
    }
    //endregion

    private enum MFAdState {
        Init,
        Loading,
        Failed,
        Ready
    }
    /**
     * Lazily creates the singleton on first use and registers it with Magic; most public statics
     * call this first so the registration has happened before they read state.
     */
    public  static MoreFunAdAPI Instance() {
        if (_instance == null) {
            MoreFunAdAPI.MFLog(LogLevel.Public,  "Instance()");
            _instance = new MoreFunAdAPI();
            Magic.setMoreFunAdAPI(_instance);
        }
        return _instance;
    }

    @Override
    public boolean IsInitialized() {
        // This is set once Initialize gets past its manifest check, even if setup inside that
        // block threw.
        return _initialized;
    }

    /**
     * Each key names a node under morefunadapi/networks in the manifest and is the first segment
     * of the four-argument MFLog output.
     */
    public enum AdNetwork {
        MoPub("mopub"),
        AdColony("adcolony"),
        AppLovin("applovin"),
        Chartboost("chartboost"),
        Mediabrix("mediabrix"),
        Vungle("vungle"),
        UnityAds("unityads"),
        NativeX("nativex"),
        Tapjoy("tapjoy"),
        Facebook("facebook");

        private final String key;

        String getKey () {
            return key;
        }

        private AdNetwork(String key) {
            this.key = key;
        }
    }
    /**
     * Keys of the per-network ID fields read by getAdId; ZoneIds is the list node read by
     * getZoneIds.
     */
    public enum IdType {
        AdUnitId("adunitid"),
        VideoAdUnitId("videoadunitid"),
        AppId("appid"),
        AppSdkId("appsdkkey"),
        AppSig("appsig"),
        ZoneId("zoneid"),
        RewardZoneId("rewardzoneid"),
        ZoneIds("zoneids"),
        SDKKey("sdkkey"),
        Hash("hash"),
        GameId("gameid"),
        UnityRewardVideoAds("rewardVideoZoneId"),
        PlacementId("placementid"),
        RewardedPlacementId("rewardplacementid"),
        VideoPlacementId("videoplacementid"),
        AdType("adtype"),
        RewardAdType("rewardadtype");

        private final String key;

        String getKey () {
            return key;
        }

        private IdType(String key) {
            this.key = key;
        }
    }

    /**
     * Supplies the middle segment of the "network::type::message" log format.
     */
    public enum AdLogType {
        System("system"),
        Interstitial("interstitial"),
        RewardVideo("rewardVideo");

        private final String key;

        String getKey () {
            return key;
        }

        private AdLogType(String key) {
            this.key = key;
        }
    }

    // Whether this class is initialized or not.
    public boolean _initialized = false;

    /**
     * Do any initialization that requires the manifest. Will automatically
     * be called when the manifest is ready.
     */
    @Override
    public void Initialize() {
        MoreFunAdAPI.MFLog(LogLevel.Public,  "Initialize()");
        // Nothing below runs without Magic's activity, since the ad SDKs and the connectivity
        // checks need it.
        Activity mainActivity = Magic.getActivity();
        if (mainActivity != null ) {
            mMainActivity = mainActivity;
            try {
                // Any failure to read the package info leaves the version name empty instead of
                // aborting start-up.
                sVersionName = mMainActivity.getPackageManager().getPackageInfo(mMainActivity.getPackageName(), 0).versionName;
            } catch (Exception e) {
                sVersionName = "";
            }
            //region Manifest
            if(mManifest == null) {
                // On the first call the manifest comes from Magic, and this object registers as
                // its delegate so that manifest updates later call updateValuesFromManifest; on
                // later calls the existing reference, which that callback replaces, is kept.
                mManifest = Magic.getManifest();
                if(mManifest != null) {
                    mManifest.addDelegate(this);
                }
            }
            else {
                MoreFunAdAPI.MFLog(LogLevel.Public, "Initialize - manifest is null.");
            }
            //endregion
            if (mManifest != null && mManifest.hasManifest() && !_initialized) {
                // The guard above lets this block run once per object: if the manifest was not
                // loaded on the first call, _initialized stays false and the Initialize rerun
                // triggered by updateValuesFromManifest does the real setup.
                try {
                    String adUnitId = getAdId(AdNetwork.MoPub, IdType.AdUnitId);
                    sStoreName =  mManifest.getValue(String.class, null, new String[]{MANIFEST_KEY, STORE_NAME});


                    // Two worker threads run both periodic checks and the one-shot 30-second
                    // retries.
                    sScheduledThreadPoolExecutor = new ScheduledThreadPoolExecutor(2);

                    MoreFunAdAPI.MFLog(LogLevel.Public,  "Initialize - initializeAdNetworks.");

                    //region Initialize Ad Networks.
                    if(mMoPubInterstitial != null) {
                        // CleanUp
                        mMoPubInterstitial.destroy();
                        // Any interstitial left from an earlier run is destroyed and its state
                        // reset, so a new one can take its place.
                        mMoPubInterstitial = null;
                        mListener = null;
                        sAdState = MFAdState.Init;
                    }


                    if(getEnabled(AdNetwork.MoPub)) {  // MoPub
                        MoreFunAdAPI.MFLog(LogLevel.Public,  "Initialize - MoPub.");
                        mMoPubInterstitial = new MoPubInterstitial(mainActivity, adUnitId);
                        // The inner listener class needs an enclosing instance, so a new
                        // MoreFunAdAPI is made for it; the listener touches only static state.
                        mListener = (new MoreFunAdAPI()).new MoPubInterstitialListener();
                        mMoPubInterstitial.setInterstitialAdListener(mListener);

                        // Loading is set before load() so the periodic check, which skips Loading,
                        // does not start a second request while this one is running.
                        sAdState = MFAdState.Loading;
                        mMoPubInterstitial.load();

                        // Setup video ad.
                        MoPub.initializeRewardedVideo(mainActivity);
                        // The video unit ID must be set before the check is scheduled; with the
                        // state still Init, the first rewarded load is made by that check about 10
                        // seconds later, not here.
                        videoAdUnitId = getAdId(AdNetwork.MoPub, IdType.VideoAdUnitId);
                        scheduleRewardedLoadCheck();

                        MoPubRewardedVideoListener rewardedVideoListener = new MoreFunRewardedVideoListener();
                        MoPub.setRewardedVideoListener(rewardedVideoListener);
                    }

                    // Tapjoy
                    if(getEnabled(AdNetwork.Tapjoy)) {
                        MoreFunAdAPI.MFLog(LogLevel.Debug,  "Initialize - Tapjoy.");
                        // Tapjoy is started with the "appsdkkey" value; its connect callbacks only
                        // log.
                        String tapjoyId = getAdId(AdNetwork.Tapjoy, IdType.AppSdkId);
                        Tapjoy.setDebugEnabled(getDebugEnabled(AdNetwork.Tapjoy));

                        Tapjoy.connect(mainActivity, tapjoyId, null, new TJConnectListener() {
                            @Override
                            public void onConnectSuccess() {
                                MFLog(LogLevel.Debug, AdNetwork.Tapjoy, AdLogType.System, "Connected");
                            }

                            @Override
                            public void onConnectFailure() {
                                MFLog(LogLevel.Debug, AdNetwork.Tapjoy, AdLogType.System, "Failed to connect");
                            }
                        });
                    }

                    // Mediabrix
                    if(getEnabled(AdNetwork.Mediabrix)) {
                        MoreFunAdAPI.MFLog(LogLevel.Debug,  "Initialize - Mediabrix.");
                        MediabrixInterstitial.Initialize(mMainActivity);
                    }
                    //region FacebookAudienceNetwork
                    if (getEnabled(AdNetwork.Facebook)) {
                        MoreFunAdAPI.MFLog(LogLevel.Debug, "Initialize - Facebook Audience Network.");
                        FacebookSdk.sdkInitialize(mainActivity);

                    }
                    //endregion
                    //endregion

                    //region Set Placements from manifest
                    mPlacements = Placements.CreatePlacementFromJSONObject(mManifest.getValue(JSONObject.class, null, new String[]{MANIFEST_KEY, PLACEMENTS_KEY}));
                    //endregion

                    scheduleLoadCheck();

                    // Verbose
                    sVerbose = mManifest.getValue(Boolean.class, false, new String[]{MANIFEST_KEY, VERBOSE_KEY}).booleanValue();


                    // Stamped last, so an exception anywhere above leaves it at 0 and
                    // hasInitializationTimeElapsed keeps returning false.
                    sInitializationTimestampMilliseconds = System.currentTimeMillis();


                } catch (Exception e) {
                    e.printStackTrace();
                    MoreFunAdAPI.MFLog(LogLevel.Error,  "onCreate: Failed to initialize");
                }
                // Set after the try, so a failed setup is not retried by later Initialize calls on
                // this object.
                _initialized = true;
            }
        }
        else
        {
            MoreFunAdAPI.MFLog(LogLevel.Error, "Initialize - Failed to start: (null) Activity");
        }
    }

    /**
     * Only one listener is held; a new call replaces the previous one, and null stops all event
     * forwarding.
     */
    public static void setListener(MoreFunAdAPIListener listener) {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "setListener");
        Instance();
        mMoreFunAdListener = listener;
    }

    public static boolean isReady() {
        Instance();
        if(sAdState == MFAdState.Ready) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "isReady - true");
            return true;
        }
        else {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "isReady - false - state:" + sAdState.toString());
            return false;
        }
    }

    /**
     * Needs both this class's Ready state and the SDK's confirmation; it does not call Instance(),
     * and it is false before Initialize sets the video unit ID.
     */
    public static boolean isRewardedReady() {
        if(videoAdUnitId != null && !videoAdUnitId.isEmpty() && sVideoAdState == MFAdState.Ready) {
            return MoPub.hasRewardedVideo(videoAdUnitId);
        }

        return false;
    }

    /**
     * Setting Init before show() makes isReady false while the ad is up. Because a successful load
     * cancels the periodic check, the next load is started by onInterstitialDismissed.
     */
    public static void show() {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "show");
        MoreFunAdAPI.Instance();
        if(sAdState == MFAdState.Ready) {
            if (mMoPubInterstitial != null) {
                sAdState = MFAdState.Init;
                mMoPubInterstitial.show();
            } else {
                MoreFunAdAPI.MFLog(LogLevel.Error,  "show - fail - mMoPubInterstitial == null");
            }
        }
        else {
            // Reloading is left to the scheduled load check.
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "show - ad not ready - sAdState:" + sAdState.toString());
        }
    }

    /**
     * When the ad is ready but the placement refuses, the one-argument placement show is recorded;
     * when the ad is not ready, placements are not told at all, unlike showRewarded(String).
     */
    public static void show(String placementTag) {
        MoreFunAdAPI.MFLog(LogLevel.Debug, "show - " + placementTag);
        Instance();
        if (mPlacements != null) {
            if (isReady()) {
                if(mPlacements.canShow(placementTag)) {
                    show();
                    mPlacements.show(placementTag, true);
                }
                else {
                    MoreFunAdAPI.MFLog(LogLevel.Error, "show - mPlacements.canShow == false");
                    mPlacements.show(placementTag);
                }
            }
            else {
                MoreFunAdAPI.MFLog(LogLevel.Debug,  "show - ad not ready - adState:" + sAdState.toString());
            }
        } else {
            MoreFunAdAPI.MFLog(LogLevel.Error,  "show - mPlacements == null");
        }
    }

    /**
     * Shows without checking readiness and resets the state to Init, so the periodic check or the
     * closed callback starts the next load.
     */
    public static void showRewarded() {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "showRewarded");
        if(videoAdUnitId != null && !videoAdUnitId.isEmpty()) {
            sVideoAdState = MFAdState.Init;
            MoPub.showRewardedVideo(videoAdUnitId);
        }
    }

    /**
     * Placements are updated either way: show(tag, true) after a real show, or the one-argument
     * show when the video is not ready or the placement refuses.
     */
    public static void showRewarded(String placementTag) {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "showRewarded");
        Instance();

        // Check AdPlacement Settings
        if(mPlacements != null) {
            // Is the AdPlacements ad Ready and can show this ad.
            if (isRewardedReady() && mPlacements.canShow(placementTag)) {
                // Show the ad
                showRewarded();

                // Tell Adplacements to update
                mPlacements.show(placementTag, true);
            }
            // The AdNetwork isn't ready or can't show this ad.
            else {
                // Tell Adplacements that it showed due to an error and to update its internal states.
                mPlacements.show(placementTag);
            }
        }

    }

    /**
     * Returns true only when an active network exists and reports itself connected.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo network_info = connectivityManager.getActiveNetworkInfo();
        return network_info != null && network_info.isConnected();
    }

    /**
     * Skips the request when there is no activity, no connection, or a load is already running,
     * but always restarts the 10-second check, which cancels any pending one first.
     */
    private static void loadInterstitial() {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "loadInterstitial");
        if(mMainActivity != null && isNetworkConnected(mMainActivity) && sAdState != MFAdState.Loading) {
            sAdState = MFAdState.Loading;
            mMoPubInterstitial.load();
        }
        else
        {
            MoreFunAdAPI.MFLog(LogLevel.Error,  "loadInterstitial - failed");
        }

        scheduleLoadCheck();
    }

    /**
     * Builds a self-repeating check: each run reloads the interstitial only if it is Failed or
     * Init, then schedules the next run, so the chain continues until onInterstitialLoaded cancels
     * it. A load that never calls back leaves the state at Loading, and the checks keep running
     * without reloading.
     */
    private static void scheduleLoadCheck() {
        MFLog(LogLevel.Public, "scheduleLoadCheck - Load Check: Start schedule");
        final Runnable loadCheck = new Runnable() {
            public void run() {
                MFLog("scheduleLoadCheck - Load Check: Run Load Check from schedule");
                if(sAdState != MFAdState.Ready && sAdState != MFAdState.Loading) {
                    // Unlike loadInterstitial, this path also requires the interstitial object,
                    // since it can run before or between Initialize passes.
                    if(mMainActivity != null && mMoPubInterstitial != null && isNetworkConnected(mMainActivity)) {
                        sAdState = MFAdState.Loading;
                        mMoPubInterstitial.load();
                        MFLog("Load Check: Reload");
                    }
                    else {
                        MFLog(LogLevel.Error,  "scheduleLoadCheck - Load Check: Reload from schedule failed: No Internet Connection");
                    }
                }
                // Rescheduling from inside the task cancels this task's own future with
                // cancel(false), which does not interrupt the run in progress.
                scheduleLoadCheck();
            }
        };

        // Cancelling first means repeated calls replace the pending check instead of starting
        // parallel chains.
        cancelLoadCheck();
        try {
            sNextLoadCheck = sScheduledThreadPoolExecutor.schedule(loadCheck, LOAD_CHECK_TIME, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            MFLog(LogLevel.Error,  "Load Check: Failed to schedule");
        }
    }

    private static void cancelLoadCheck() {
        if(sNextLoadCheck != null) {
            MFLog(LogLevel.Debug,  "Load Check: Cancel schedule");
            sNextLoadCheck.cancel(false);
            sNextLoadCheck = null;
        }
    }

    /**
     * Unlike loadInterstitial, this does not skip when a load is already running; it always
     * restarts the rewarded check.
     */
    private static void loadRewardedVideo() {
        MFLog(LogLevel.Debug,  "loadRewardedVideo()");
        if(mMainActivity == null || !isNetworkConnected(mMainActivity)) {
            MFLog(LogLevel.Debug,  "loadRewardedVideo() - fail - either the MainActivity is null or there is no network conneciton.");
        }
        else {
            sVideoAdState = MFAdState.Loading;
            MoPub.loadRewardedVideo(videoAdUnitId);
        }

        scheduleRewardedLoadCheck();
    }

    /**
     * Same self-repeating pattern as scheduleLoadCheck, but a reload is also skipped when the SDK
     * already holds a video for the unit.
     */
    private static void scheduleRewardedLoadCheck() {
        MFLog(LogLevel.Debug, "Rewarded Video Check: Start schedule");
        final Runnable loadCheck = new Runnable() {
            public void run() {
                MFLog(LogLevel.Debug, "Rewarded Load Check: Run Load Check from schedule");
                if(sVideoAdState != MFAdState.Ready && sVideoAdState != MFAdState.Loading) {
                    if( mMainActivity != null && isNetworkConnected(mMainActivity) && !MoPub.hasRewardedVideo(videoAdUnitId) ) {
                        sVideoAdState = MFAdState.Loading;
                        MoPub.loadRewardedVideo(videoAdUnitId);
                        MFLog("Rewarded Video Check: Reload");
                    }
                    else {
                        MFLog(LogLevel.Debug, "Rewarded Video Check: Reload from schedule failed: No Internet Connection");
                    }
                }
                scheduleRewardedLoadCheck();
            }
        };

        cancelRewardedLoadCheck();
        try {
            sNextRewardedLoadCheck = sScheduledThreadPoolExecutor.schedule(loadCheck, LOAD_CHECK_TIME, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            MFLog(LogLevel.Error, "Rewarded Video Check: Failed to schedule");
        }
    }

    private static void cancelRewardedLoadCheck() {
        if(sNextRewardedLoadCheck != null) {
            MFLog(LogLevel.Debug, "Rewarded Video Check: Cancel schedule");
            sNextRewardedLoadCheck.cancel(false);
            sNextRewardedLoadCheck = null;
        }
    }

    /**
     * Clears the same future as cancelLoadCheck, with a different log message.
     */
    private static void cancelInterstitialLoadCheck() {
        if(sNextLoadCheck != null) {
            MFLog(LogLevel.Debug,  "Interstitial Load Check: Cancel schedule");
            sNextLoadCheck.cancel(false);
            sNextLoadCheck = null;
        }
    }

    /**
     * Stops the periodic rewarded check, resets the failure count and schedules one reload 30
     * seconds later. That one-shot future is not stored, so it cannot be cancelled, and when it
     * runs, loadRewardedVideo starts the periodic check again.
     */
    private static void scheduleRetryRewardedLoad() {
        MFLog(LogLevel.Debug, "scheduleRetryRewardedLoad()");
        final Runnable loadCheck = new Runnable() {
            public void run() {
                MFLog(LogLevel.Debug, "scheduleRetryRewardedLoad() - runnable triggered.");
                loadRewardedVideo();
            }
        };

        try {
            cancelRewardedLoadCheck();
            sLoadRetryCheckCount_RewardVideo = 0;
            sScheduledThreadPoolExecutor.schedule(loadCheck, 30, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            MFLog(LogLevel.Error, "scheduleRetryRewardedLoad - failed - err:" + e.getMessage() );
        }
    }

    /**
     * Interstitial counterpart: with the limit of 3, the third retryable failure lands here, the
     * count goes back to 0, and after 30 seconds loadInterstitial restarts the chain.
     */
    private static void scheduleRetryInterstitialLoad() {
        MFLog(LogLevel.Debug, "scheduleRetryInterstitialLoad()");
        final Runnable loadCheck = new Runnable() {
            public void run() {
                MFLog(LogLevel.Debug, "scheduleRetryInterstitialLoad() - runnable triggered.");
                loadInterstitial();
            }
        };

        try {
            cancelInterstitialLoadCheck();
            sLoadRetryCheckCount_Interstitial = 0;
            sScheduledThreadPoolExecutor.schedule(loadCheck, 30, TimeUnit.SECONDS);
        }
        catch (Exception e) {
            MFLog(LogLevel.Error, "scheduleRetryInterstitialLoad - failed - err:" + e.getMessage() );
        }
    }
    //region MoPub Required Callbacks
    public static void onStart(Activity act) {
        MoPub.onStart(act);
    }
    public static void onRestart(Activity act) {
        MoPub.onRestart(act);
    }

    public static void onStop(Activity act) {
        MoPub.onStop(act);
    }

    /**
     * The interface's no-argument pause and resume hooks are empty; lifecycle forwarding to the
     * SDKs is done by the static onPause(Activity) and onResume(Activity).
     */
    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    //endregion

    public static void onCreate(Activity act) {
        // Rewarded video is set up before MoPub's own onCreate, matching the order used in
        // Initialize.
        MoPub.initializeRewardedVideo(act);
        MoPub.onCreate(act);
    }

    /**
     * Pauses Mediabrix, MoPub and AdColony whether or not the manifest enables them.
     */
    public static void onPause(Activity act) {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "nPause");
        MediabrixAPI.getInstance().onPause(act);
        MoPub.onPause(act);
        AdColony.pause();
    }
    public static void onResume(Activity act) {
        MoreFunAdAPI.MFLog(LogLevel.Debug,  "onResume");
        MediabrixAPI.getInstance().onResume(act);
        // Unity Ads is pointed at the resumed activity before the other SDKs resume.
        UnityAds.changeActivity(act);
        MoPub.onResume(act);
        AdColony.resume(act);
    }

    public static void onBackPressed(Activity act) {
        MoPub.onBackPressed(act);
    }

    public static void onDestroy(Activity act) {
        MediabrixAPI.getInstance().onDestroy(act);
        MoPub.onDestroy(act);
    }

    @Override
    public void updateValuesFromManifest(Manifest manifest) {
        // The new manifest is stored first so the Initialize pass queued below reads it.
        mManifest = manifest;
        MFLog(LogLevel.Debug,  "updateValuesFromManifest");

        // Verify we have an activity first
        if(mMainActivity != null) {
            // Attempt to run on the UI Thread
            mMainActivity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Initialize();

                }
            });
        }
    }

    /**
     * Receives the events forwarded by the two inner SDK listener classes; each forward is skipped
     * while no listener is set.
     */
    public interface MoreFunAdAPIListener {
        public void onAdLoaded();
        public void onAdFailed();
        public void onAdClicked();
        public void onAdShown();
        public void onAdDismissed();
        public void onAdSkipped(MoreFunAdAPISkipReason reason);

        public void onRewardedVideoAdLoaded();
        public void onRewardedVideoAdFailedToLoad();
        public void onRewardedVideoAdFailedToPlay();
        public void onRewardedVideoAdClicked();
        public void onRewardedVideoAdWillLeaveApplication();
        public void onRewardedVideoAdSkipped(MoreFunAdAPISkipReason reason);
        public void onRewardedVideoAdShouldReward();
        public void onRewardedVideoAdDismissed();
        public void onRewardedVideoAdShown();
    }


    //region Interstitial Delegater
    private class MoPubInterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onInterstitialLoaded");
            // Ready, reset and cancel go together: no periodic check runs while a loaded ad waits
            // to be shown.
            sAdState = MFAdState.Ready;
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onAdLoaded();
            }

            sLoadRetryCheckCount_Interstitial = 0;
            cancelLoadCheck();
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onInterstitialFailed - errorCode : " + errorCode.toString());
            sAdState = MFAdState.Failed;
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onAdFailed();
            }

            // Example: a first NO_FILL makes the count 1 and reloads at once, while a code not in
            // ShouldRetryBasedOnErrorCode goes straight to the 30-second retry whatever the count.
            sLoadRetryCheckCount_Interstitial += 1;
            if (ShouldRetryBasedOnErrorCode(errorCode) && sLoadRetryCheckCount_Interstitial < MAX_LOAD_CHECK_RETRYS_BEFORE_FAIL_INTERSTITIAL) {
                MoreFunAdAPI.MFLog(LogLevel.Debug, "onInterstitialFailed - retrying loadInterstitial");
                loadInterstitial();
            } else {
                MoreFunAdAPI.MFLog(LogLevel.Debug, "onRewardedVideoLoadFailure - delaying loadInterstitial - retryFailCount:"
                        + sLoadRetryCheckCount_Interstitial + " retry delayed for 30 seconds.");
                scheduleRetryInterstitialLoad();
            }
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onInterstitialShown");
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onAdShown();
            }
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onInterstitialClicked");
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onAdClicked();
            }
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onInterstitialDismissed");
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onAdDismissed();
            }
            // Each dismissal starts the next load, since the periodic check was cancelled when
            // this ad loaded.
            loadInterstitial();
        }
    }
    //endregion

    //region RewardedVideo Delegate
    private static String videoAdUnitId = null;
    private class MoreFunRewardedVideoListener implements MoPubRewardedVideoListener {

        @Override
        public void onRewardedVideoLoadSuccess(String adUnitId) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onRewardedVideoLoadSuccess - " + adUnitId);
            // Marks the video ready, clears the failure count and stops the periodic check until
            // the next show or failure.
            sVideoAdState = MFAdState.Ready;
            sLoadRetryCheckCount_RewardVideo = 0;

            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onRewardedVideoAdLoaded();
            }

            cancelRewardedLoadCheck();
        }

        @Override
        public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onRewardedVideoLoadFailure - unitID:" + adUnitId + " err:" + errorCode.toString());
            sVideoAdState = MFAdState.Failed;
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onRewardedVideoAdFailedToLoad();
            }

            // With a limit of 2, a first retryable failure (count 1) reloads at once; a second
            // failure (count 2) schedules the delayed retry, which resets the count to 0.
            sLoadRetryCheckCount_RewardVideo += 1;
            if (ShouldRetryBasedOnErrorCode(errorCode) && sLoadRetryCheckCount_RewardVideo < MAX_LOAD_CHECK_RETRYS_BEFORE_FAIL_REWARDVIDEO) {
                MoreFunAdAPI.MFLog(LogLevel.Debug, "onRewardedVideoLoadFailure - retrying rewardVideoLoad for adUnityId:" + adUnitId);
                loadRewardedVideo();
            } else {
                MoreFunAdAPI.MFLog(LogLevel.Debug, "onRewardedVideoLoadFailure - delaying rewardVideoLoad fetch for adUnityId:"
                        + adUnitId + " retryFailCount:" + sLoadRetryCheckCount_RewardVideo + " retry delayed for 30 seconds.");
                scheduleRetryRewardedLoad();
            }
        }

        @Override
        public void onRewardedVideoStarted(String adUnitId) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onRewardedVideoStarted - " + adUnitId);
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onRewardedVideoAdShown();
            }
        }

        @Override
        public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onRewardedVideoPlaybackError - " + adUnitId + " : " + errorCode.toString());
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onRewardedVideoAdFailedToPlay();
            }
        }

        @Override
        public void onRewardedVideoClosed(String adUnitId) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onRewardedVideoClosed - " + adUnitId);
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onRewardedVideoAdDismissed();
            }

            // Reload Video
            loadRewardedVideo();
        }

        @Override
        public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
            MoreFunAdAPI.MFLog(LogLevel.Debug,  "onRewardedVideoCompleted");
            if (mMoreFunAdListener != null) {
                mMoreFunAdListener.onRewardedVideoAdShouldReward();
            }
        }
    }
    //endregion

    public boolean ShouldRetryBasedOnErrorCode(MoPubErrorCode errorCode) {
        boolean shouldRetry = false;
        switch (errorCode) {
            case NO_FILL: // No fill from API
            case VIDEO_NOT_AVAILABLE: // Video not available
            case NETWORK_INVALID_STATE: // Error getting the Network Adapter
            case MRAID_LOAD_ERROR: // MoPub Error
            case ADAPTER_NOT_FOUND:  // Network Adapter doesn't exist
            case ADAPTER_CONFIGURATION_ERROR: // Adapter isn't configured properly
            case VIDEO_DOWNLOAD_ERROR: // Video failed to download
            case VIDEO_PLAYBACK_ERROR: // Video failed to play
            case CANCELLED:
            case NETWORK_NO_FILL: // No fill from the ad network
                shouldRetry = true;
                break;
        }
        return shouldRetry;
    }

    public static void MFLog(LogLevel logLevel, AdNetwork network, AdLogType logType, String logMessage) {
        // Example: Tapjoy, System and "Connected" give "tapjoy::system::Connected".
        String finalLog = network.getKey() + "::" + logType.getKey() + "::" + logMessage;
        MFLog(logLevel, finalLog);
    }
    public static void MFLog(LogLevel logLevel, String logMessage) {
        // Debug is written only when verbose is on, Public is always written at debug priority,
        // and Error at error priority, all under the same tag.
        switch (logLevel) {
            case Debug:
                if(sVerbose) {
                    Log.d(LOG_TAG, logMessage);
                }
                break;
            case Public:
                Log.d(LOG_TAG, logMessage);
                break;
            case Error:
                Log.e(LOG_TAG, logMessage);
                break;

        }
    }
    /**
     * Shorthand that always logs at Public level, so these messages appear even when verbose is
     * off.
     */
    private static void MFLog(String logMessage) {
        MFLog(LogLevel.Public, logMessage);
    }

    public enum LogLevel {
        Debug,
        Public,
        Error
    }
}
