// Stand-in for the Didomi SDK's events (io.didomi.sdk:android): the event types and EventListener, which ignores every event.
package io.didomi.sdk.events

import io.didomi.sdk.functionalinterfaces.DidomiEventListener

class ReadyEvent
class ErrorEvent(val errorMessage: String)
class ConsentChangedEvent
class ShowNoticeEvent
class HideNoticeEvent
class ShowPreferencesEvent
class HidePreferencesEvent
class NoticeClickMoreInfoEvent

/**
 * The real EventListener has many more no-op callbacks, such as the notice's agree and disagree
 * clicks.
 */
open class EventListener : DidomiEventListener {
    override fun ready(event: ReadyEvent) {}
    override fun error(event: ErrorEvent) {}
    override fun consentChanged(event: ConsentChangedEvent) {}
    override fun showNotice(event: ShowNoticeEvent) {}
    override fun hideNotice(event: HideNoticeEvent) {}
    override fun showPreferences(event: ShowPreferencesEvent) {}
    override fun hidePreferences(event: HidePreferencesEvent) {}
    override fun noticeClickMoreInfo(event: NoticeClickMoreInfoEvent) {}
}
