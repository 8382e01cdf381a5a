/*
 * Turns the id -> time map from AdvertHistoryManager into the list the check request posts. from()
 * builds the list once, in the map's iteration order, and toList() returns that same list.
 */
package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;

import java.util.Map;

/** The shown campaigns as the check request sends them: [{"id", "time"}...]. */
public final class WatchHistory {
    private final MRGSList list;

    private WatchHistory(MRGSList list) {
        this.list = list;
    }

    public static WatchHistory from(Map<String, Integer> showedAdverts) {
        final MRGSList list = new MRGSList(showedAdverts.size());
        for (Map.Entry<String, Integer> advert : showedAdverts.entrySet()) {
            final MRGSMap item = new MRGSMap("id", advert.getKey());
            item.put("time", advert.getValue());
            list.add(item);
        }
        return new WatchHistory(list);
    }

    public MRGSList toList() {
        return list;
    }
}
