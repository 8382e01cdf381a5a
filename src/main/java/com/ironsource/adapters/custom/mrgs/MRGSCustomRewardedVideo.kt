/*
 * Serves ironSource rewarded video requests through MRGS with the same load, show and release flow
 * as the interstitial class. The difference is that each load gets a fresh advert from
 * MRGSCustomAdapter instead of one cached per instance id. The constructor stores application
 * settings on the adapter for its init and reads the instance id, which is sent as a tracking
 * value and is not used to choose the advert. showAd and isAdAvailable act on the advert kept from
 * the last loadAd.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

class MRGSCustomRewardedVideo(networkSettings: NetworkSettings) :
    BaseRewardedVideo<MRGSCustomAdapter>(networkSettings) {

    private val instanceId: String?

    private var advertising: MRGSAdvertImpl? = null

    private companion object {
        /**
         * One manager shared by all rewarded instances, separate from the interstitial class's
         * manager.
         */
        val waterfallIdManager = WaterfallIdManager()
    }

    init {
        // Supplies the settings MRGSCustomAdapter.init reads; until some ad instance sets them,
        // init fails with 1002.
        networkAdapter?.appSettings = networkSettings.applicationSettings
        instanceId = this.networkSettings.rewardedVideoSettings?.optString("mrgs")

        Log.w("MRGSCustomRewardedVideo", "Prepare adapter: instanceId - $instanceId")
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: RewardedVideoAdListener) {
        val instanceId = instanceId
        // The id only labels the request, but an absent or empty one still stops the load with
        // code 0.
        if (instanceId.isNullOrEmpty()) {
            val error = "Couldn't load rewarded video, cause instance is null or empty."
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, error)
            return
        }

        // Each load stores a new advert here, or null when creation or the cast fails. A null then
        // makes showAd fail and isAdAvailable return false.
        val advertising = networkAdapter?.getRewardedVideoAdvert() as? MRGSAdvertImpl
        this.advertising = advertising
        if (advertising == null) {
            val error = "Couldn't load rewarded video, cause advert is null"
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, error)
            return
        }

        // Set before loadContent so this load's result reaches this listener; code 1 marks a
        // failure reported by the SDK, code 0 the setup failures above.
        advertising.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.w("MRGSCustomRewardedVideo", "Loading success: instanceId - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.w("MRGSCustomRewardedVideo", "Loading failed: instanceId - $instanceId")
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1,
                    "Couldn't load rewarded video"
                )
            }
        })

        // Adds the same isrc keys as the interstitial: the instance id always, and the waterfall
        // id and ad unit only when they are non-empty.
        createAdsSettings(activity) { adsSettings ->
            val waterfallId = waterfallIdManager.getOrCreate()
            adsSettings.put("isrcInstanceId", instanceId)
            if (!waterfallId.isNullOrEmpty()) {
                adsSettings.put("isrcWaterfallId", waterfallId)
            }
            adData.adUnitData["adUnit"]?.toString()?.takeIf { it.isNotEmpty() }?.let {
                adsSettings.put("isrcAdUnit", it)
            }

            Log.w(
                "MRGSCustomRewardedVideo",
                "Start loading: instanceId - $instanceId, waterfallId - $waterfallId"
            )

            advertising.loadContent(adsSettings)
        }
    }

    override fun showAd(adData: AdData, listener: RewardedVideoAdListener) {
        if (advertising == null) {
            val error = "Couldn't show rewarded video, cause advert is null"
            listener.onAdShowFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal, error)
            return
        }

        // Each close reported by the show delegate produces onAdClosed followed by onAdRewarded;
        // no other completion check happens here.
        advertising?.setShowDelegate {
            listener.onAdClosed()
            listener.onAdRewarded()
        }

        listener.onAdOpened()

        Log.w("MRGSCustomRewardedVideo", "Show content: instanceId - $instanceId")

        advertising?.showContent()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()

        // Returns early when no advert was obtained, leaving the shared waterfall id untouched.
        // Rewarded adverts are not cached in the adapter, so there is no map entry to remove.
        val advertising = advertising ?: return

        waterfallIdManager.reset()
        advertising.setLoadDelegate(null)
        advertising.setShowDelegate(null)
        advertising.releaseMemory()
    }
}
