/*
 * Keeps unsent events as JSON strings in one string set under "unsent_events" in the private
 * "mrgs.gdpr" preferences. Each change reads the whole set, edits it as a list and saves it back
 * in full.
 */
package games.my.mrgs.gdpr.internal.statistics;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.gdpr.internal.statistics.events.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EventStorage {

    @Nullable private final Context context;

    // The context is null when GDPR is set up before the SDK starts; the app context is then read
    // on use.
    EventStorage(@Nullable Context context) {
        this.context = context;
    }

    @NonNull
    private SharedPreferences getPref() {
        // Falls back to the SDK's app context on every call when no context was given.
        return (context != null ? context : MRGService.getAppContext()).getSharedPreferences("mrgs.gdpr", Context.MODE_PRIVATE);
    }

    void write(@NonNull Event event) {
        // read builds a new list on each call, so the edits here reach storage only through the
        // write below.
        List<Event> events = removeEventFromList(read(), event);
        events.add(event);
        write(events);
    }

    private void write(@NonNull List<Event> events) {
        Set<String> jsonEvents = new HashSet<>();
        for (Event event : events) {
            jsonEvents.add(event.toJson());
        }
        // The saved set replaces the stored one whole, and apply saves it asynchronously.
        getPref().edit().putStringSet("unsent_events", jsonEvents).apply();
    }

    @NonNull
    List<Event> read() {
        List<Event> events = new ArrayList<>();
        for (String line : getPref().getStringSet("unsent_events", new HashSet<>())) {
            // A string that cannot be parsed still yields an Event, whose action is "".
            events.add(Event.fromJson(line));
        }
        return events;
    }

    void remove(@NonNull Event event) {
        write(removeEventFromList(read(), event));
    }

    // Only one stored event per action is kept.
    private @NonNull List<Event> removeEventFromList(@NonNull List<Event> list, @NonNull Event event) {
        List<Event> forRemoving = new ArrayList<>();
        for (Event src : list) {
            if (src.getAction().equals(event.getAction())) {
                forRemoving.add(src);
            }
        }
        // Example: with stored actions "mrgsgdpr" and "mrgsgdprOpen", removing a "mrgsgdpr" event
        // leaves only the "mrgsgdprOpen" one.
        list.removeAll(forRemoving);
        return list;
    }
}
