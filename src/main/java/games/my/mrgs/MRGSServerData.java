/*
 * A singleton whose loadData queues a request holding only the GET action getServerData. Nothing
 * is returned here; the request goes out with the transfer manager's buffer.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Asks the server for the data it keeps for the logged-in user.
 */
public final class MRGSServerData {
    private static final MRGSServerData instance = new MRGSServerData();

    @NonNull
    public static MRGSServerData getInstance() {
        return instance;
    }

    public void loadData() {
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "getServerData")));
    }
}
