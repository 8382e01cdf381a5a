/*
 * Connects the MRGS SDK to ironSource mediation as a custom network: it starts the MRGS service
 * once from stored credentials and hands out advert objects to the interstitial and rewarded
 * classes. The appSettings field is filled in by those ad classes' constructors and read here by
 * init. Interstitial adverts are cached per instance id in a concurrent map, and the interstitial
 * class removes entries from it on release. Rewarded adverts are created fresh on every request.
 * Load-while-show support is decided by the latest MRGS remote config.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context

import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig

import org.json.JSONObject

import java.util.concurrent.ConcurrentHashMap

class MRGSCustomAdapter : BaseAdapter() {

    /**
     * Copied into the service params only inside init, so setAdapterDebug must run before
     * initialization for the flag to take effect.
     */
    private var isDebuggable: Boolean = false

    /**
     * The "mrgs" entry is read by init as "appId:appSecret", and init fails with 1002 while this
     * is still null.
     */
    internal var appSettings: JSONObject? = null

    /**
     * Keyed by interstitial instance id; getInterstitialAdvert adds to it and
     * MRGSCustomInterstitial.releaseMemory removes from it, possibly from different threads.
     */
    internal var interstitialAdvert = ConcurrentHashMap<String, MRGSAdvert>()

    override fun getAdapterVersion(): String = "6.13.3"

    override fun getNetworkSDKVersion(): String = "6.13.3"

    override fun init(
        adData: AdData,
        context: Context,
        listener: NetworkInitializationListener?
    ) {

        // This check runs without the lock and is repeated inside synchronized(this). A caller
        // that waited on the lock while another finished initialization then reports success
        // instead of starting the service a second time.
        if (MRGService.getInstance().isInitialized) {
            listener?.onInitSuccess()
            return
        }

        synchronized(this) {
            if (MRGService.getInstance().isInitialized) {
                listener?.onInitSuccess()
                return
            }

            val appSettings = appSettings
            if (appSettings == null) {
                listener?.onInitFailed(1002, "applicationSettings is null.")
                return
            }

            IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings: $appSettings")
            val credentials = appSettings.optString("mrgs")
            if (credentials.isEmpty()) {
                listener?.onInitFailed(1002, "credentials is empty.")
                return
            }

            // Only the first colon splits, so "a:b:c" gives appId "a" and appSecret "b:c". An
            // index of -1 (no colon) or 0 (empty appId) fails here. "abc:" passes this check but
            // fails the empty-secret check below.
            val separatorIndex = credentials.indexOf(":")
            if (separatorIndex <= 0) {
                listener?.onInitFailed(1002, "credential doesn't have \":\"")
                return
            }

            val appId = credentials.substring(0, separatorIndex)
            val appSecret = credentials.substring(separatorIndex + 1)
            if (appId.isEmpty() || appSecret.isEmpty()) {
                listener?.onInitFailed(1002, "credential doesn't have appId or appSecret.")
                return
            }

            // Error 1000 marks an exception thrown while starting the SDK, while 1002 above marks
            // missing or malformed configuration.
            try {
                val params = MRGServiceParams.init(appId, appSecret, tryGuessPlatform(context))
                params.isDebuggable = isDebuggable

                MRGService.service(context, params)

                listener?.onInitSuccess()
            } catch (e: Exception) {
                listener?.onInitFailed(1000, "Couldn't initialize MRGS SDK: $e")
            }
        }
    }

    private fun tryGuessPlatform(context: Context): MRGSPlatform {
        // Maps the installing store's package name to an MRGS platform; a null installer name or
        // any unlisted store falls back to ANDROID.
        return when (val installerPackage = context.packageManager.getInstallerPackageName(context.packageName)) {
            "com.sec.android.app.samsungapps" -> MRGSPlatform.SAMSUNG
            "com.amazon.venezia" -> MRGSPlatform.AMAZON
            "com.huawei.appmarket" -> MRGSPlatform.HUAWEI
            else -> {
                return MRGSPlatform.ANDROID
            }
        }
    }

    /**
     * Creates a new advert on every call, with no caching, passing true where interstitials pass
     * false. A factory exception is logged and turned into null, which the rewarded class reports
     * as a load failure.
     */
    fun getRewardedVideoAdvert(): MRGSAdvert? {
        return try {
            MRGSAdvertisingFactory.createMRGSAdvertising(true)
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
            null
        }
    }

    /**
     * One advert is kept per instanceId and reused on later loads until an interstitial releases
     * it. The check is repeated under the map's lock so that concurrent callers create only one
     * advert for an id.
     */
    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? {
        return try {
            if (!interstitialAdvert.containsKey(instanceId)) {
                synchronized(interstitialAdvert) {
                    if (!interstitialAdvert.containsKey(instanceId)) {
                        // Interstitials take any campaign type, not only video.
                        val advert = MRGSAdvertisingFactory.createMRGSAdvertising(false)
                        interstitialAdvert[instanceId] = advert
                    }
                }
            }
            // If the factory throws, nothing is stored for the id and null is returned, so the
            // next call tries to create the advert again.
            interstitialAdvert[instanceId]
        } catch (e: Exception) {
            MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
            null
        }
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    override fun getLoadWhileShowSupportedState(settings: NetworkSettings?): LoadWhileShowSupportState {
        // A null latest config, a missing ironSource adapter config or a false flag all yield
        // NONE.
        val config = MRGSRemoteConfig.getInstance().latestConfig
        val adapterConfig = config?.ironSourceAdapterConfig

        return if (adapterConfig?.isLoadWhileShow == true) {
            LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        } else {
            LoadWhileShowSupportState.NONE
        }
    }
}
