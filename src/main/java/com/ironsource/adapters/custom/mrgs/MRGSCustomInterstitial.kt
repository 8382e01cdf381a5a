/*
 * Serves ironSource interstitial requests from an MRGS advert that MRGSCustomAdapter shares per
 * instance id. The constructor stores the network's application settings on the adapter and reads
 * the instance id. loadAd fetches the cached advert, wires its load delegate to the ironSource
 * listener and starts loading with tracking values. showAd and isAdAvailable act only on the
 * advert stored by the last loadAd. releaseMemory detaches the delegates, frees the advert and
 * drops it from the adapter's cache.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl

class MRGSCustomInterstitial(settings: NetworkSettings?) :
    BaseInterstitial<MRGSCustomAdapter>(settings) {

    private val instanceId: String?
    private var advertising: MRGSAdvertImpl? = null

    private companion object {
        /**
         * Held in the companion, so one manager is shared by every interstitial instance, separate
         * from the rewarded class's manager.
         */
        val waterfallIdManager = WaterfallIdManager()
    }

    init {
        // Gives the adapter the settings its init reads; until they are set, init fails with 1002.
        networkAdapter?.appSettings = settings?.applicationSettings
        // optString yields an empty string when the key is absent, so loadAd rejects both a
        // missing settings object and a missing key.
        instanceId = networkSettings.interstitialSettings?.optString("mrgs")

        Log.w("MRGSCustomInterstitial", "Prepare adapter: instanceId - $instanceId")
    }

    override fun loadAd(adData: AdData, activity: Activity, listener: InterstitialAdListener) {
        val instanceId = instanceId
        if (instanceId.isNullOrEmpty()) {
            val error = "Couldn't load interstitial, cause instance is null or empty."
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, error)
            return
        }

        // A null adapter, a factory failure or an advert that is not an MRGSAdvertImpl all end as
        // null here. The field is assigned even when null, so after such a load showAd fails and
        // isAdAvailable returns false.
        val advertising = networkAdapter?.getInterstitialAdvert(instanceId) as? MRGSAdvertImpl
        this.advertising = advertising
        if (advertising == null) {
            val error = "Couldn't load interstitial, cause advert is null."
            listener.onAdLoadFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL, 0, error)
            return
        }
        // Installed before loadContent so this request's outcome reaches this listener. Error code
        // 1 separates a loading failure reported by the SDK from code 0, which the setup failures
        // above use.
        advertising.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.w("MRGSCustomInterstitial", "Loading success: instanceId - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.w("MRGSCustomInterstitial", "Loading failed: instanceId - $instanceId")
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1,
                    "Couldn't load interstitial."
                )
            }
        })

        // Loading starts only inside this callback. isrcInstanceId is always sent, isrcWaterfallId
        // only when the manager returns a non-empty id, and isrcAdUnit only when adUnitData holds
        // a non-empty "adUnit" value.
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
                "MRGSCustomInterstitial",
                "Start loading: instanceId - $instanceId, waterfallId - $waterfallId"
            )

            advertising.loadContent(adsSettings)
        }
    }

    override fun showAd(adData: AdData, listener: InterstitialAdListener) {
        if (advertising == null) {
            val error = "Couldn't show interstitial, cause advert is null."
            listener.onAdShowFailed(AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal, error)
            return
        }

        // Set before showContent so that closing the ad reaches this listener. onAdOpened is
        // reported directly before the SDK is asked to show, not from an SDK callback.
        advertising?.setShowDelegate {
            listener.onAdClosed()
        }

        listener.onAdOpened()

        Log.w("MRGSCustomInterstitial", "Show content: instanceId - $instanceId")

        advertising?.showContent()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()

        val advertising = advertising ?: return

        // Resetting clears the waterfall id for every interstitial instance. It is skipped when
        // this instance never obtained an advert. The released advert leaves the adapter's map, so
        // the next load for this instanceId gets a new one.
        waterfallIdManager.reset()
        advertising.setLoadDelegate(null)
        advertising.setShowDelegate(null)
        advertising.releaseMemory()
        // The two-argument remove drops the entry only while the id still maps to this advert, so
        // an advert stored for the same id by a later load is kept.
        instanceId?.let { networkAdapter?.interstitialAdvert?.remove(it, advertising) }
    }
}
