/*
 * Turns Didomi UI and consent events into numeric metric codes sent through MRGSMetrics. Until
 * onStart() is called, the codes are buffered in a synchronized list. onStart switches to
 * immediate sending and flushes the buffer on a background executor in arrival order. A consent
 * change produces a chain of codes: the change itself, one acceptance-level code, and one code for
 * each tracked purpose that was accepted.
 */
package games.my.mrgs.didomi.internal

import games.my.mrgs.MRGSMetrics
import games.my.mrgs.utils.MRGSThreadUtil
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.NoticeClickMoreInfoEvent
import io.didomi.sdk.events.ShowNoticeEvent
import io.didomi.sdk.events.ShowPreferencesEvent

/**
 * These values are the last argument of MRGSMetrics.addMetric and are reported as they are, so
 * changing them changes the reported data.
 */
private const val EVENT_SHOW_NOTICE = 0
private const val EVENT_CONSENT_CHANGED = 1
private const val EVENT_ACCEPTED_ALL = 2
private const val EVENT_DECLINED_ALL = 3
private const val EVENT_HAS_ACCEPT_SOMETHING_ONLY = 4
private const val EVENT_MORE_INFO = 5
private const val EVENT_HAS_ACCEPT_COOKIES = 6
private const val EVENT_HAS_ACCEPT_CREATE_ADS_PROFILE = 7
private const val EVENT_HAS_ACCEPT_SELECT_PERSONALIZED_ADS = 8
private const val EVENT_NOTICE_SKIPPED = 9

internal class EventLogger(private val didomi: Didomi): EventListener() {

    /**
     * Volatile so that once onStart() runs on one thread, listeners on other threads send directly
     * instead of buffering.
     */
    @Volatile private var canSendEventsImmediately = false
    /**
     * Guarded by its own monitor; holds codes in arrival order until resendEvent drains it.
     */
    private val unsentEvents = mutableListOf<Int>()

    override fun showNotice(event: ShowNoticeEvent) {
        onSendEvent(EVENT_SHOW_NOTICE)
    }

    /**
     * When preferences open without a visible notice, the notice is recorded as shown and then
     * skipped, so in this case the two codes come as a pair in this order.
     */
    override fun showPreferences(event: ShowPreferencesEvent) {
        if (!didomi.isNoticeVisible) {
            onSendEvent(EVENT_SHOW_NOTICE)
            onSendEvent(EVENT_NOTICE_SKIPPED)
        }
    }

    override fun noticeClickMoreInfo(event: NoticeClickMoreInfoEvent) {
        onSendEvent(EVENT_MORE_INFO)
    }

    /**
     * Example: a status with nothing disabled sends CONSENT_CHANGED, then ACCEPTED_ALL, then one
     * code for each of cookies, create_ads_profile and select_personalized_ads that passes
     * hasAcceptedPurpose.
     */
    override fun consentChanged(event: ConsentChangedEvent) {
        onSendEvent(EVENT_CONSENT_CHANGED)

        val userStatus = didomi.userStatus
        val acceptanceLevel = userStatus.checkAcceptanceLevel()
        when (acceptanceLevel) {
            AcceptanceLevel.ACCEPTED_ALL -> {
                onSendEvent(EVENT_ACCEPTED_ALL)
            }
            AcceptanceLevel.DECLINED_ALL -> {
                onSendEvent(EVENT_DECLINED_ALL)
            }
            AcceptanceLevel.PARTIAL -> {
                onSendEvent(EVENT_HAS_ACCEPT_SOMETHING_ONLY)
            }
        }

        val purposes = userStatus.purposes
        if (purposes.hasAcceptedPurpose("cookies")) {
            onSendEvent(EVENT_HAS_ACCEPT_COOKIES)
        }
        if (purposes.hasAcceptedPurpose("create_ads_profile")) {
            onSendEvent(EVENT_HAS_ACCEPT_CREATE_ADS_PROFILE)
        }
        if (purposes.hasAcceptedPurpose("select_personalized_ads")) {
            onSendEvent(EVENT_HAS_ACCEPT_SELECT_PERSONALIZED_ADS)
        }
    }

    private fun onSendEvent(metric: Int) {
        if (canSendEventsImmediately) {
            MRGSMetrics.addMetric(-20, 1, 0, metric)
        } else {
            synchronized(unsentEvents) {
                unsentEvents.add(metric)
            }
        }
    }

    fun onStart() {
        canSendEventsImmediately = true
        // The flag is set before the flush, so events that arrive during the flush go straight to
        // MRGSMetrics instead of into the list being drained.
        resendEvent()
    }

    private fun resendEvent() {
        if (unsentEvents.isEmpty()) return
        // Sending runs on the shared executor, so onStart returns without waiting; the list is
        // cleared inside the same lock that guards the sends.
        MRGSThreadUtil.getExecutor().submit(Runnable {
            synchronized(unsentEvents) {
                unsentEvents.forEach {
                    MRGSMetrics.addMetric(-20, 1, 0, it)
                }
                unsentEvents.clear()
            }
        })
    }
}
