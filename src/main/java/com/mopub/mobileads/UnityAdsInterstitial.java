/*
 * Adapts a Unity Ads interstitial to the MoPub custom-event interface by way of the shared
 * UnityAdsManager singleton. loadInterstitial initializes the manager, registers this object under
 * the configured zone id, and merges the extras into options that showInterstitial later passes to
 * the manager. The manager forwards SDK callbacks back here, and this class turns them into MoPub
 * listener calls: fetch results become loaded or failed, and show and hide become shown and
 * dismissed.
 */
package com.mopub.mobileads;

import android.content.Context;

import com.ralvidor.morefunadapi.MoreFunAdAPI;
import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import java.util.HashMap;
import java.util.Map;

public class UnityAdsInterstitial extends CustomEventInterstitial implements IUnityAdsListener {
    private CustomEventInterstitialListener mCustomEventInterstitialListener;
    private String mZoneId = null;
    private Map<String, Object> mOptions = null;

    @Override
    protected void loadInterstitial(Context context,
                                    CustomEventInterstitialListener customEventInterstitialListener,
                                    Map<String, Object> localExtras,
                                    Map<String, String> serverExtras) {

        UnityAdsManager.Instance().initUnityAds(context, localExtras, serverExtras);
        // UNSPECIFIED means the manager reports no error; any other code set by initUnityAds or by
        // an earlier failed fetch fails this load at once, before any listener is stored.
        if (UnityAdsManager.Instance().getError() != MoPubErrorCode.UNSPECIFIED) {
            customEventInterstitialListener.onInterstitialFailed(UnityAdsManager.Instance().getError());
            return;
        }

        if (UnityAdsManager.Instance().isInitialized()) {
            mCustomEventInterstitialListener = customEventInterstitialListener;

            mZoneId = MoreFunAdAPI.getAdId(MoreFunAdAPI.AdNetwork.UnityAds, MoreFunAdAPI.IdType.ZoneId);

            // Registration is keyed by zone id, and a second interstitial with the same zone is
            // not added while the first is registered. onInvalidate frees the zone.
            UnityAdsManager.Instance().addListener(mZoneId, this);

            // Server extras are added after local ones, so on a duplicate key the server value
            // wins.
            mOptions = new HashMap<>();
            mOptions.putAll(localExtras);
            mOptions.putAll(serverExtras);

            // If the SDK already holds a ready ad from an earlier fetch, the load is reported now;
            // otherwise it waits for onFetchCompleted.
            if (UnityAds.canShow()) {
                mCustomEventInterstitialListener.onInterstitialLoaded();
            }
        }
    }

    @Override
    protected void showInterstitial()
    {
        // showAd returns false only when UnityAds.canShow() is false, and that is reported as
        // NO_FILL.
        if (!UnityAdsManager.Instance().showAd(mZoneId, mOptions))
        {
            mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
        }
    }

    @Override
    protected void onInvalidate() {
        // Frees the zone key so a later interstitial for the same zone can register.
        UnityAdsManager.Instance().removeListener(mZoneId);
    }

    @Override
    public void onHide() {
        mCustomEventInterstitialListener.onInterstitialDismissed();
    }

    @Override
    public void onShow() {
        mCustomEventInterstitialListener.onInterstitialShown();
    }

    @Override
    public void onVideoStarted() {

    }

    @Override
    public void onVideoCompleted(String itemKey, boolean skipped) {

    }

    @Override
    public void onFetchCompleted() {
        // The manager sends fetch completion to every registered listener, not only the zone being
        // shown.
        mCustomEventInterstitialListener.onInterstitialLoaded();
    }

    @Override
    public void onFetchFailed() {
        mCustomEventInterstitialListener.onInterstitialFailed(MoPubErrorCode.NO_FILL);
    }
}
