// Stand-in for the Didomi SDK's listener interfaces (io.didomi.sdk:android): the events the SDK raises, and the onReady callback.
package io.didomi.sdk.functionalinterfaces

import io.didomi.sdk.events.ConsentChangedEvent
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.HideNoticeEvent
import io.didomi.sdk.events.HidePreferencesEvent
import io.didomi.sdk.events.NoticeClickMoreInfoEvent
import io.didomi.sdk.events.ReadyEvent
import io.didomi.sdk.events.ShowNoticeEvent
import io.didomi.sdk.events.ShowPreferencesEvent

/**
 * Only these events exist here; the real interface also declares the notice's and preferences'
 * button clicks, among others.
 */
interface DidomiEventListener {
    fun ready(event: ReadyEvent)
    fun error(event: ErrorEvent)
    fun consentChanged(event: ConsentChangedEvent)
    fun showNotice(event: ShowNoticeEvent)
    fun hideNotice(event: HideNoticeEvent)
    fun showPreferences(event: ShowPreferencesEvent)
    fun hidePreferences(event: HidePreferencesEvent)
    fun noticeClickMoreInfo(event: NoticeClickMoreInfoEvent)
}

fun interface DidomiCallable {
    @Throws(Exception::class)
    fun call()
}
