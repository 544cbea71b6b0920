/*
 * Adapts the Mediabrix SDK to MoPub's rewarded video contract, reporting events through static
 * MoPubRewardedVideoManager calls keyed by this class and the target string. It does not
 * initialize the SDK itself: checkAndInitializeSdk throws unless MediabrixInterstitial.Initialize
 * has already set sInitialized, and then reads the rewarded target from MoreFunAdAPI.
 * loadWithSdkInitialized requests that target, and onAdReady sets mAdIsReady. showVideo uses up
 * that flag, so each ready event allows one show, and it reports the start itself. The object also
 * acts as its own SDK video listener, and its callbacks ignore targets other than mAdType.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvidor.morefunadapi.MoreFunAdAPI;
import com.ralvidor.morefunadapi.MoreFunAdAPI.AdLogType;
import com.ralvidor.morefunadapi.MoreFunAdAPI.AdNetwork;
import com.ralvidor.morefunadapi.MoreFunAdAPI.LogLevel;
import com.mediabrix.android.api.IAdEventsListener;
import com.mediabrix.android.api.MediabrixAPI;
import com.mopub.common.LifecycleListener;
import com.mopub.common.MoPubReward;

import java.util.HashMap;
import java.util.Map;

public class MediabrixRewardedVideo extends CustomEventRewardedVideo implements IAdEventsListener, CustomEventRewardedVideo.CustomEventRewardedVideoListener {
	public static final String BASE_URL = "http://mobile.mediabrix.com/v2/manifest";
	public static final String AD_TARGET_FLEX = "Android_Flex";
	public static final String AD_TARGET_REWARD = "Android_Rewards";
	public static final String AD_TARGET_VIEWS = "Android_Views";

	private static final String APP_ID_KEY = "appId";
	private static final String AD_TYPE_KEY = "adType";

	private static MediabrixRewardedVideo sInstance;
	private boolean mAdIsReady = false;
	private Context mMainContext = null;
	private String mAdType = AD_TARGET_REWARD;

	public static MediabrixRewardedVideo getInstance()
	{
		return sInstance;
	}

	public MediabrixRewardedVideo() {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
                "MediabrixRewardedVideo() - CLASS Mediabrix rewarded video");
		sInstance = this;
	}

	/**
	 * Networks must provide their own implementaion of
	 * CustomEventRewardedVideoListener that allows the adapter to communicate
	 * with the SDK.
	 */
	@Nullable
	@Override
	protected CustomEventRewardedVideoListener getVideoListenerForSdk() {
		// The class implements CustomEventRewardedVideoListener itself, so it hands back this
		// instance.
		return this;
	}

	/**
	 * No LifecycleListener is provided, so MoPub does not manage the SDK's lifecycle.
	 */
	@Nullable
	@Override
	protected LifecycleListener getLifecycleListener() {
		return null;
	}

	/**
	 * Returns the Mediabrix ad target used as the network id.
	 */
	@NonNull
	@Override
	public String getAdNetworkId() {
		// This is the AD_TARGET_REWARD default until checkAndInitializeSdk replaces it with the
		// configured target.
		return mAdType;
	}

	/**
	 * Checks that Mediabrix is enabled and initialized, then reads the
	 * rewarded ad type.
	 */
	@Override
	public boolean checkAndInitializeSdk(@NonNull Activity launcherActivity,
			@NonNull Map<String, Object> localExtras,
			@NonNull Map<String, String> serverExtras) throws Exception {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
				"checkAndInitializeSdk - Initialize Mediabrix rewarded video");
		// Failures are signalled by throwing, so MoPub never reaches loadWithSdkInitialized when
		// Mediabrix is disabled or uninitialized.
		if (!MoreFunAdAPI.getEnabled(AdNetwork.Mediabrix)) {
			throw new IllegalStateException("MoreFunAdAPI::Mediabrix::checkAndInitializeSdk - Mediabrix rewarded video Disabled");
		}

		if (!MediabrixInterstitial.sInitialized) {
			throw new IllegalStateException("MoreFunAdAPI::Mediabrix::checkAndInitializeSdk - rewarded video Failed: Not Initialized");
		}

		mAdType = MoreFunAdAPI.getAdId(AdNetwork.Mediabrix, MoreFunAdAPI.IdType.RewardAdType);
		// Always returns false, because this method never initializes the SDK; that happens in
		// MediabrixInterstitial.Initialize.
		return false;
	}

	/**
	 * Requests a new rewarded video ad from Mediabrix.
	 */
	@Override
	protected void loadWithSdkInitialized(@NonNull Activity activity,
			@NonNull Map<String, Object> localExtras,
			@NonNull Map<String, String> serverExtras) throws Exception {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
                "loadWithSdkInitialized - Requesting rewarded video");
		// Kept for showVideo, which needs the Activity to pass to MediabrixAPI.show.
		mMainContext = activity;
		// An empty configured type falls back to AD_TARGET_REWARD, kept in mAdType so the
		// callbacks match the requested target.
		mAdType = TextUtils.isEmpty(mAdType) ? AD_TARGET_REWARD: mAdType;
		// The load request, the readiness check in onAdReady and the later show all use this same
		// target string.
		String adType = mAdType;
		HashMap<String,String> mbrixVars = new HashMap<>();
		MediabrixAPI.getInstance().load(mMainContext, adType, mbrixVars);
	}

	/**
	 * This method returns true if the network has an available rewarded video
	 * ad.
	 */
	@Override
	public boolean hasVideoAvailable() {
		// True only between a matching onAdReady and the next showVideo call that reaches the show
		// branch.
		return mAdIsReady;
	}

	/**
	 * This method should show the rewarded video ad from the network's SDK.
	 */
	@Override
	public void showVideo() {
		if (hasVideoAvailable() && mMainContext != null) {
			// Applies the same fallback as loadWithSdkInitialized, so show and the callbacks use
			// one target.
			mAdType = TextUtils.isEmpty(mAdType) ? AD_TARGET_REWARD : mAdType;
			// Called directly here, so MoPub receives the started event as the show is issued.
			// mAdType was just set, so the target check inside onStarted passes.
			onStarted(mAdType);
			// Cleared before showing, so a second showVideo call only logs until another matching
			// onAdReady arrives.
			mAdIsReady = false;
			MediabrixAPI.getInstance().show(mMainContext, mAdType);
		} else {
			MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
                "showVideo - Attempted to show rewarded video before it was available.");
		}
	}

	@Override
	protected void onInvalidate() {
		// Only the static reference is cleared; mAdIsReady and mMainContext keep their values.
		sInstance = null;
	}

	private boolean extrasAreValid(Map<String, String> serverExtras) {
		return serverExtras.containsKey(APP_ID_KEY);
	}

	@Override
	public void onStarted(String target) {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
                "onServiceStarted:"+target+" : "+mAdType);

		// The target filter keeps the two adapters apart. For example, with mAdType set to
		// AD_TARGET_REWARD, a start event for AD_TARGET_FLEX from the interstitial does not reach
		// the rewarded video manager.
		if (target.equals(mAdType)) {
			MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
					"onServiceStarted - correct type");
			MoPubRewardedVideoManager.onRewardedVideoStarted(
					MediabrixRewardedVideo.class, target);
		}
	}

	@Override
	public void onAdReady(String target) {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
                "onAdReady: " + target+" : "+mAdType);

		if (target.equals(mAdType)) {  
			mAdIsReady = true;
			MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
                	"onAdReady: " + target);
			// MoPub learns of availability only through this call, paired with the mAdIsReady flag
			// that hasVideoAvailable reads.
			MoPubRewardedVideoManager.onRewardedVideoLoadSuccess(MediabrixRewardedVideo.class, target);
		}
	}

	@Override
	public void onAdUnavailable(String target) {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
				"onAdUnavailable: " + target+" : "+mAdType);

		if (target.equals(mAdType) ) {  
			// A missing ad for this target is reported as NETWORK_NO_FILL through the load failure
			// path.
			MoPubRewardedVideoManager.onRewardedVideoLoadFailure(
					MediabrixRewardedVideo.class, target, MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public void onAdRewardConfirmation(String target) {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
				"onAdRewardConfirmation: " + target+" : "+mAdType);

		if (target.equals(mAdType)) {
			// Completion is reported with a success reward built by MoPubReward.success from the
			// values given here.
			MoPubRewardedVideoManager.onRewardedVideoCompleted(MediabrixRewardedVideo.class, target,
					MoPubReward.success("", -123));
		}

	}

	@Override
	public void onAdClosed(String target) {
		MoreFunAdAPI.MFLog(LogLevel.Debug, AdNetwork.Mediabrix, AdLogType.RewardVideo,
				"onAdClosed: " + target+" : "+mAdType);

		if (target.equals(mAdType)) {
			// The close is forwarded only for this adapter's target.
			MoPubRewardedVideoManager.onRewardedVideoClosed(MediabrixRewardedVideo.class, target);
		}
	}
}
