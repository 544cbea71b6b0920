/*
 * Holds one process-wide Unity Ads setup and routes its SDK callbacks to listeners registered per
 * zone id. Instance lazily creates the singleton, and initUnityAds moves its state from
 * Uninitialized to Initialized or InitializationFailed, recording a MoPub error code that callers
 * read afterwards. showAd records the zone it shows in _currentZoneID, so show, hide and video
 * callbacks reach only that zone's listener, while fetch results go to all listeners. The
 * lifecycle listener keeps the SDK bound to the current activity.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvidor.morefunadapi.MoreFunAdAPI;
import com.mopub.common.BaseLifecycleListener;
import com.mopub.common.LifecycleListener;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class UnityAdsManager implements IUnityAdsListener {

    private static UnityAdsManager _instance = null;

    private static final int LOAD_TIME = 3;
    private static final String APP_ID_KEY  = "appId";
    private static final String ZONE_ID_KEY = "zoneId";

    public static UnityAdsManager Instance()
    {
        if (_instance == null) {
            MoreFunAdAPI.MFLog(MoreFunAdAPI.LogLevel.Public, MoreFunAdAPI.AdNetwork.UnityAds, MoreFunAdAPI.AdLogType.System, "Manager Instance created.");
            _instance = new UnityAdsManager();
        }

        return _instance;
    }

    private static final LifecycleListener sLifecycleListener = new UnityLifecycleListener();
    private static ScheduledThreadPoolExecutor sScheduledThreadPoolExecutor = null;

    public static final LifecycleListener getLifecycleListener() {
        return sLifecycleListener;
    }

    public enum UnityAdManagerState {

        Uninitialized("uninitialized"),
        Initialized("initialized"),
        InitializationFailed("initializationFailed");

        private final String key ;

        String getKey() { return key; }

        UnityAdManagerState(final String key ) { this.key = key ; }
    }

    private UnityAdManagerState _state = UnityAdManagerState.Uninitialized;
    /**
     * UNSPECIFIED stands for no error; once set to another code it is reset to UNSPECIFIED only by
     * an initUnityAds call that finds the manager already initialized.
     */
    private MoPubErrorCode _error = MoPubErrorCode.UNSPECIFIED;

    private Map<String, IUnityAdsListener> listenerMap = null;

    public UnityAdsManager() {
        listenerMap = new HashMap<>();
    }

    public UnityAdManagerState getState() { return _state; }

    public boolean isInitialized() { return _state == UnityAdManagerState.Initialized; }

    public MoPubErrorCode getError() { return _error; }

    public String currentZoneId() { return _currentZoneID; }

    /**
     * An empty value means no ad is showing; it never matches a listener because addListener
     * rejects empty keys.
     */
    private String _currentZoneID = "";


    /**
     * Returns false for a null or empty key, a null listener, or a key already present. An existing
     * entry is never replaced.
     */
    public boolean addListener(String key, IUnityAdsListener value) {
        boolean didAdd = false;

        if (key != null && key.isEmpty() == false && value != null) {
            if (listenerMap.containsKey(key) == false) {
                listenerMap.put(key, value);
                didAdd = true;
            }
        }
        return didAdd;
    }

    /**
     * Returns false for a null or empty key or one that is not registered.
     */
    public boolean removeListener(String key) {
        boolean didRemove = false;

        if (key != null && key.isEmpty() == false && listenerMap.containsKey(key)) {
            listenerMap.remove(key);
            didRemove = true;
        }

        return didRemove;
    }

    /**
     * Returns true only on the call that actually invokes UnityAds.init; an already-initialized
     * manager returns false with no error, so callers check getError and isInitialized rather than
     * this result.
     */
    protected boolean initUnityAds(final Context context,
                                 Map<String, Object> localExtras,
                                 Map<String, String> serverExtras) {

        boolean willInitialize = false;

        if(context == null) {
            _state = UnityAdManagerState.InitializationFailed;
            _error = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
        } else {
            // The context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            final Activity appActivity = (Activity) context;

            if (_state == UnityAdManagerState.Initialized) {
                // already initialized
                _error = MoPubErrorCode.UNSPECIFIED;
                // A repeat call only rebinds the SDK to the new activity.
                UnityAds.changeActivity(appActivity);
            } else  if (MoreFunAdAPI.getEnabled(MoreFunAdAPI.AdNetwork.UnityAds) == false) {
                _state = UnityAdManagerState.InitializationFailed;
                _error = MoPubErrorCode.NETWORK_INVALID_STATE;
            } else {
                final String appId = MoreFunAdAPI.getAdId(MoreFunAdAPI.AdNetwork.UnityAds, MoreFunAdAPI.IdType.GameId);
                // An empty game id sets an error but leaves the state unchanged, so a later call
                // tries again.
                if (appId.isEmpty()) {
                    _error = MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR;
                } else {
                    // doing real initialization

                    UnityAds.setDebugMode(MoreFunAdAPI.getDebugEnabled(MoreFunAdAPI.AdNetwork.UnityAds));
                    // Debug and test mode both follow the same per-network debug flag.
                    UnityAds.setTestMode(MoreFunAdAPI.getDebugEnabled(MoreFunAdAPI.AdNetwork.UnityAds));

                    willInitialize = true;
                    UnityAds.init(appActivity, appId, this);

                    UnityAds.setListener(this);
                    // The state becomes Initialized as soon as init is called; ad readiness is
                    // signalled later through onFetchCompleted or onFetchFailed.
                    _state = UnityAdManagerState.Initialized;
                }
            }
        }
        return willInitialize;
    }

    public boolean showAd(String zoneId, Map<String, Object> options) {
        boolean willShowAd = false;

        if (UnityAds.canShow()) {

            // A null zone leaves the SDK zone unchanged, and a failing setZone is only logged, so
            // the ad is still shown.
            if (zoneId != null) {
                try{
                    UnityAds.setZone(zoneId);
                } catch (Exception e){
                    MoreFunAdAPI.MFLog(MoreFunAdAPI.LogLevel.Debug, "Show Unity Failed to set zone");
                }
            }

            // Recorded even when null; since no null key is ever registered, callbacks for that ad
            // reach no listener.
            _currentZoneID = zoneId;
            UnityAds.show(options);
            willShowAd = true;
        }

        return  willShowAd;
    }

    // A zone without a registered listener, such as an unconfigured one, gets nothing forwarded.
    @Override
    public void onHide() {
        if (listenerMap.containsKey(_currentZoneID)) {
            listenerMap.get(_currentZoneID).onHide();
        }
        // Cleared after forwarding so later callbacks are not routed to the closed ad's zone.
        _currentZoneID = "";
    }

    @Override
    public void onShow() {
        if (listenerMap.containsKey(_currentZoneID)) {
            listenerMap.get(_currentZoneID).onShow();
        }
    }

    @Override
    public void onVideoStarted() {
        if (listenerMap.containsKey(_currentZoneID)) {
            listenerMap.get(_currentZoneID).onVideoStarted();
        }
    }

    @Override
    public void onVideoCompleted(String itemKey, boolean skipped) {
        if (listenerMap.containsKey(_currentZoneID)) {
            listenerMap.get(_currentZoneID).onVideoCompleted(itemKey, skipped);
        }
    }

    @Override
    public void onFetchCompleted() {
        // Every registered zone is told, so with two interstitials registered both report loaded.
        for(Map.Entry<String, IUnityAdsListener> pair : this.listenerMap.entrySet()) {
            pair.getValue().onFetchCompleted();
        }
    }

    @Override
    public void onFetchFailed() {
        // NO_FILL stays in _error, making each loadInterstitial fail at its error check until a
        // later initUnityAds call on an initialized manager clears it.
        _error = MoPubErrorCode.NO_FILL;

        for(Map.Entry<String, IUnityAdsListener> pair : this.listenerMap.entrySet()) {
            pair.getValue().onFetchFailed();
        }
    }

    /**
     * Returned by getLifecycleListener; on each activity create and resume it points Unity Ads at
     * that activity so the SDK keeps using a current one.
     */
    private static final class UnityLifecycleListener extends BaseLifecycleListener {
        @Override
        public void onCreate(@NonNull Activity activity) {
            super.onCreate(activity);
            UnityAds.changeActivity(activity);
        }

        @Override
        public void onResume(@NonNull Activity activity) {
            super.onResume(activity);
            UnityAds.changeActivity(activity);
        }
    }

}
