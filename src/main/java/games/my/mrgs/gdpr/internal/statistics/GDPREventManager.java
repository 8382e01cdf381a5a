/*
 * Builds agreement events, sends them through EventSender and keeps failed or deferred ones in
 * EventStorage for a retry. Open events are sent at once. Accept events are stored while the SDK
 * is not initialized; otherwise the device UDID is added first and then they are sent. After each
 * attempt the result callback removes the event from storage on success or writes it back on
 * failure, and resendUnsentEvents replays what is stored.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.AcceptedAgreementEvent;
import games.my.mrgs.gdpr.internal.statistics.events.Event;
import games.my.mrgs.gdpr.internal.statistics.events.OpenAgreementEvent;
import games.my.mrgs.internal.MRGSIDCache;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class GDPREventManager implements EventManager {

    private final EventSender eventSender;
    private final EventStorage storage;
    /**
     * Set by the first resend pass that finds stored events, so later passes send nothing.
     */
    private final AtomicBoolean areUnsentEventsResent = new AtomicBoolean(false);

    GDPREventManager(@NonNull EventSender eventSender, @NonNull EventStorage storage) {
        this.eventSender = eventSender;
        this.storage = storage;
    }

    public GDPREventManager() {
        // The app context may still be null here, in which case EventStorage looks it up on each
        // use.
        this(new EventSender(), new EventStorage(MRGService.getAppContext()));
    }

    public void sendOpenAgreementEvent(@NonNull String appId, int agreementVersion) {
        Event event = OpenAgreementEvent.builder()
                .withAppId(appId)
                .withAgreementVersion(agreementVersion)
                .withHash(MRGSIDCache.getGDPRHash().orElseGet(MRGSIDCache::generateGDPRHash))
                .build();
        Log.d("MRGSGDPR.EventManager", "sendOpenAgreement: " + event);
        sendEvent(event);
    }

    @Override
    public void sendAcceptAgreementEvent(@NonNull String appId, int agreementVersion, @NonNull String country, boolean sendEmail) {
        String userAgent = MRGSApplication.getInstance().getApplicationBundleName();
        // The fallback name goes only into the User-Agent header; the appName get param still
        // receives the raw bundle name.
        if (MRGSStringUtils.isEmpty(userAgent)) {
            userAgent = "Unknown MRGS Application";
        }
        // dialog is fixed at 1, sendEmail maps true to 1 and false to 0, and the hash is the
        // cached GDPR hash or a newly generated one.
        Event event = AcceptedAgreementEvent.builder()
                .withAppId(appId)
                .withAppName(MRGSApplication.getInstance().getApplicationBundleName())
                .withAppVersion(MRGSApplication.getInstance().getApplicationVersion())
                .withAgreementVersion(agreementVersion)
                .withCountry(country)
                .withDialog(1)
                .withHash(MRGSIDCache.getGDPRHash().orElseGet(MRGSIDCache::generateGDPRHash))
                .withLanguage(Locale.getDefault().getLanguage())
                .withSendEmail(sendEmail ? 1 : 0)
                .withTime(MRGS.timeUnix())
                .withUserAgent(userAgent)
                .build();

        // Before initialization the event is only stored, without UDID fields, and is sent by a
        // later resendUnsentEvents call.
        if (MRGService.getInstance().isInitialized()) {
            sendAcceptAgreementEvent(event);
        } else {
            Log.d("MRGSGDPR.EventManager",
                    "sendUserAcceptedAgreement skipped, cause MRGS is not initialized so we send the event later.");
            storage.write(event);
        }
    }

    private void sendAcceptAgreementEvent(@NonNull Event event) {
        // The UDID arrives through a callback and fills both the idfa and openUDID post params;
        // the builder copies the given event's maps, so that event itself gets no UDID fields.
        MRGSDevice.getInstance().getOpenUDID(udid -> {
            Event newEvent = AcceptedAgreementEvent.builder(event)
                    .withIdfa(udid)
                    .withOpenUdid(udid)
                    .build();
            Log.d("MRGSGDPR.EventManager", "sendUserAcceptedAgreement: " + event);
            sendEvent(newEvent);
        });
    }

    public void resendUnsentEvents() {
        MRGSThreadUtil.invokeInBackground(() -> {
            // The work runs in the background under the manager's lock, so overlapping resend
            // calls go through storage one after another.
            synchronized (this) {
                List<Event> events = storage.read();
                // An empty store leaves the flag unset, so a later call can still resend events
                // stored after this one.
                if (!events.isEmpty()) {
                    // Stored events are resent only once per manager instance.
                    if (!areUnsentEventsResent.getAndSet(true)) {
                        for (Event event : events) {
                            // Stored accept events go through the UDID path again; any other
                            // action, such as "mrgsgdprOpen", is sent unchanged.
                            if ("mrgsgdpr".equals(event.getAction())) {
                                sendAcceptAgreementEvent(event);
                            } else {
                                sendEvent(event);
                            }
                        }
                    }
                }
            }
        });
    }

    private void sendEvent(@NonNull Event event) {
        // This callback runs on the UI thread. Success removes the stored event with this action;
        // failure stores this event in place of any earlier one with the same action.
        eventSender.sendEvent(event, isSent -> {
            if (isSent) {
                storage.remove(event);
            } else {
                storage.write(event);
            }
        });
    }
}
