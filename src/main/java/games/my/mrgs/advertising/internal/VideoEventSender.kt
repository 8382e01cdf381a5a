/*
 * Tracks a single video ad impression for one campaign and turns player events into tracking-link
 * requests and server reports. Each event kind has its own flag, so its links go to
 * AdTrackingLinkManager at most once per instance. Start, mute, complete and click links are
 * logged as valid or invalid URLs, but every one of them is queued. onStartVideo records the first
 * watch time and onPauseVideo counts pauses; onShowCompleted reads both when it builds and buffers
 * the completion request, then saves the campaign to history. Video and banner clicks both go
 * through onClick, so only the first click of either kind sends the server click report.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.util.Log
import android.util.Patterns
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A null payload is sent as an empty string in the completion request.
 */
class VideoEventSender(private val campaign: MRGSAdvertisingCampaign, private val payload: String?) {
    private val isStartEventAlreadySent = AtomicBoolean(false)
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isCompletedEventAlreadySent = AtomicBoolean(false)
    private val isErrorEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)
    private val isClickVideoEventAlreadySent = AtomicBoolean(false)
    private val isClickBannerEventAlreadySent = AtomicBoolean(false)
    private val isMuteEventAlreadySent = AtomicBoolean(false)

    /**
     * This is a plain counter, not an atomic one. Each pause adds one, and the total is sent as
     * numberOfPauses.
     */
    private var pausedTimes = 0
    /**
     * -1 means no start has been recorded. onShowCompleted falls back to the current time while it
     * stays -1.
     */
    private var atStartWatchingTime: Long = -1

    private val isFirstQuartileAlreadySent = AtomicBoolean(false)
    private val isMidpointAlreadySent = AtomicBoolean(false)
    private val isThirdQuartileAlreadySent = AtomicBoolean(false)

    fun onStartVideo(context: Context) {
        // The timestamp is set only once, so resuming after a pause keeps the first start time.
        if (atStartWatchingTime == -1L) {
            atStartWatchingTime = System.currentTimeMillis()
        }
        // getAndSet returns the previous value, so only the first call sees false and queues the
        // links; later calls do nothing.
        if (!isStartEventAlreadySent.getAndSet(true)) {
            Log.w("Cross-promo", "startTrackingLinks." )
            campaign.startTrackingLinks.forEach {
                // The URL check only affects the log message; invalid links are still passed to
                // addLinks below.
                if (Patterns.WEB_URL.matcher(it).matches()) {
                    Log.w("Cross-promo", "startTrackingLinks will be sent: $it.")
                } else {
                    Log.w("Cross-promo", "startTrackingLinks error, invalid link: $it.")
                }
            }
            AdTrackingLinkManager.addLinks(context, campaign.startTrackingLinks)
        }
    }

    fun onPauseVideo() {
        pausedTimes++
    }

    fun onVideoCompleted(context: Context) {
        if (!isCompletedEventAlreadySent.getAndSet(true)) {
            Log.w("Cross-promo", "CompleteTrackingLinks." )
            campaign.completeTrackingLinks.forEach {
                if (Patterns.WEB_URL.matcher(it).matches()) {
                    Log.w("Cross-promo", "CompleteTrackingLinks will be sent: $it.")
                } else {
                    Log.w("Cross-promo", "CompleteTrackingLinks error, invalid link: $it.")
                }
            }
            AdTrackingLinkManager.addLinks(context, campaign.completeTrackingLinks)
        }
    }

    fun onVideoError(context: Context, message: String) {
        // The flag is set before the empty-link check, so an error on a campaign without an
        // errorLink still uses up the one-shot flag.
        if (!isErrorEventAlreadySent.getAndSet(true)) {
            var errorLink = campaign.errorLink
            if (errorLink == null || errorLink.isEmpty()) {
                return
            }

            // Every placeholder is replaced with the URL-encoded message. For example,
            // "x?e=[ERRORCODE]" with message "bad file" becomes "x?e=bad+file".
            if (errorLink.contains("[ERRORCODE]")) {
                val errorCode = URLEncoder.encode(message, "UTF-8")
                errorLink = errorLink.replace("[ERRORCODE]", errorCode)
            }
            // The link can still be empty here: "[ERRORCODE]" alone with an empty message becomes
            // "".
            if (errorLink.isNotEmpty()) {
                AdTrackingLinkManager.addLinks(context, listOf(errorLink))
            }
        }
    }

    fun onMuteVideo(context: Context) {
        if (!isMuteEventAlreadySent.getAndSet(true)) {
            Log.w("Cross-promo", "muteTrackingLinks." )
            campaign.muteTrackingLinks.forEach {
                if (Patterns.WEB_URL.matcher(it).matches()) {
                    Log.w("Cross-promo", "muteTrackingLinks will be sent: $it.")
                } else {
                    Log.w("Cross-promo", "muteTrackingLinks error, invalid link: $it.")
                }
            }
            AdTrackingLinkManager.addLinks(context, campaign.muteTrackingLinks)
        }
    }

    fun onShowCompleted(context: Context, watchedTill: Long, sentByTimer: Boolean) {
        if (!isShowEventAlreadySent.getAndSet(true)) {
            val localPayload = payload ?: ""
            val userAgent = DeviceUtils.getUserAgent(context).orElse("")
            // If onStartVideo never ran, the start time equals the current time, the same value
            // used as the queue-adding date.
            val startWatchTime = if (atStartWatchingTime == -1L) System.currentTimeMillis() else atStartWatchingTime
            val completeRequest = AdvertisingCompleteRequest.createVideoRequest(campaign.id, false, localPayload)
                    .setWatchedTill(watchedTill)
                    .sentByTimer(sentByTimer)
                    .queueAddingDate(System.currentTimeMillis())
                    .startWatchTime(startWatchTime)
                    .numberOfPauses(pausedTimes)
                    .price(campaign.price)
                    .serverPayload(campaign.serverPayload)
                    .withUserAgent(userAgent)
            // When the price keeper holds any price, its pair is attached: the first element is
            // converted to Double through Number, and the second is read as a nullable String.
            val priceFromKeeper = MRGSPriceKeeper.getInstance().findAnyPrice()
            priceFromKeeper?.let {completeRequest.ironSource((it.first as Number).toDouble(), it.second as String?)}
            MRGSTransferManager.addToSendingBuffer(completeRequest.build())
            // The campaign is saved to history only on the first show-completed call, after its
            // request is buffered.
            AdvertHistoryManager.getInstance().saveCampaign(campaign)
        } else {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
        }
    }

    fun onClickVideo(context: Context) {
        // Video and banner clicks have separate flags, so each source can queue its own tracking
        // links once. The shared flag in onClick still limits the server click report to one.
        if (isClickVideoEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }
        Log.w("Cross-promo", "clickTrackingLinks." )
        campaign.clickTrackingLinks.forEach {
            if (Patterns.WEB_URL.matcher(it).matches()) {
                Log.w("Cross-promo", "ClickTrackingLinks will be sent: $it.")
            } else {
                Log.w("Cross-promo", "ClickTrackingLinks error, invalid link: $it.")
            }
        }
        onClick(context)
        AdTrackingLinkManager.addLinks(context, campaign.clickTrackingLinks)
    }

    fun onClickBanner(context: Context) {
        if (isClickBannerEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }
        onClick(context)
        // A banner click queues the companion click links, not the video click links.
        campaign.companionClickTrackingLinks.forEach {
            if (Patterns.WEB_URL.matcher(it).matches()) {
                Log.w("Cross-promo", "companionClickTracking will be sent: $it.")
            } else {
                Log.w("Cross-promo", "companionClickTracking error, invalid link: $it.")
            }
        }
        AdTrackingLinkManager.addLinks(context, campaign.companionClickTrackingLinks)
    }

    /**
     * percentage is a fraction, so 0.25 means a quarter. A jump from 0.1 to 0.8 in one call queues
     * all three quartiles in order.
     */
    fun onPlayerProgress(context: Context, percentage: Double) {
        if (!isFirstQuartileAlreadySent.get() && percentage >= 0.25) {
            isFirstQuartileAlreadySent.set(true)
            AdTrackingLinkManager.addLinks(context, campaign.firstQuartileTrackingLinks)
            MRGSLog.d("Progress observing: first quartile tracking sent")
        }
        if (!isMidpointAlreadySent.get() && percentage >= 0.5) {
            isMidpointAlreadySent.set(true)
            AdTrackingLinkManager.addLinks(context, campaign.midpointTrackingLinks)
            MRGSLog.d("Progress observing: midpoint tracking sent")
        }
        if (!isThirdQuartileAlreadySent.get() && percentage >= 0.75) {
            isThirdQuartileAlreadySent.set(true)
            AdTrackingLinkManager.addLinks(context, campaign.thirdQuartileTrackingLinks)
            MRGSLog.d("Progress observing: third quartile tracking sent")
        }
    }

    private fun onClick(context: Context) {
        // compareAndSet succeeds only for the first caller, whether the click came from the video
        // or the banner.
        if (isClickEventAlreadySent.compareAndSet(false, true)) {
            val userAgent = DeviceUtils.getUserAgent(context).orElse("")
            // The click report carries the campaign's subId, unlike the completion request.
            val clickAction = AdvertisingClickAction.createRequest(campaign.id, campaign.subId, userAgent)
            clickAction.setPrice(campaign.price)
            clickAction.setServerPayload(campaign.serverPayload)
            val priceFromKeeper = MRGSPriceKeeper.getInstance().findAnyPrice()
            priceFromKeeper?.let {clickAction.ironSource((it.first as Number).toDouble(), it.second as String?)}
            MRGSTransferManager.addToSendingBuffer(clickAction.build())
        }
    }
}
