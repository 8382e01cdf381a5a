/*
 * Sends the show and click events for one campaign, each at most once per instance: the atomic
 * flags make every call after the first, even a concurrent one, log and return. onShow queues a
 * completion request carrying the payload, or an empty string if it is null, and the user agent,
 * then saves the campaign to the advert history; onClick queues a click request. Both go through
 * the transfer manager's sending buffer rather than being sent here.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager
import games.my.mrgs.advertising.internal.requests.AdvertisingClickAction
import games.my.mrgs.advertising.internal.requests.AdvertisingCompleteRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.utils.DeviceUtils
import java.util.concurrent.atomic.AtomicBoolean

internal class CommonEventSender(private val campaign: MRGSAdvertisingCampaign, private val payload: String?) {
    private val isShowEventAlreadySent = AtomicBoolean(false)
    private val isClickEventAlreadySent = AtomicBoolean(false)

    fun onShow(context: Context) {
        if (isShowEventAlreadySent.getAndSet(true)) {
            MRGSLog.d("MRGSAdvertisingEvent - show event has already been sent, id: ${campaign.id}")
            return
        }
        val requestBuilder = AdvertisingCompleteRequest.createRequest(
                campaign.id,
                campaign.subId,
                false,
                payload ?: "",
                DeviceUtils.getUserAgent(context).orElse("")
        )
        MRGSTransferManager.addToSendingBuffer(requestBuilder)
        AdvertHistoryManager.getInstance().saveCampaign(campaign)
    }

    fun onClick(context: Context) {
        if (isClickEventAlreadySent.getAndSet(true)) {
            MRGSLog.vp("MRGSAdvertisingEvent - click event has already been sent, id: ${campaign.id}")
            return
        }
        AdvertisingClickAction.createRequest(campaign.id, campaign.subId, DeviceUtils.getUserAgent(context).orElse("")).build()
                .also { MRGSTransferManager.addToSendingBuffer(it) }
    }
}
