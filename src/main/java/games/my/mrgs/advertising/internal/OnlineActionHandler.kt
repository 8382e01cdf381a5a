/*
 * Turns the transfer manager's upload callbacks into one signal: the listener is called with null
 * whether the upload finished or failed.
 */
package games.my.mrgs.advertising.internal

import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.utils.optional.Consumer

class OnlineActionHandler(private val listener: Consumer<Void>) : MRGSTransferManager.MRGSTransferManagerDelegate {
    override fun uploadFinished(result: String?, context: MRGSMap?) {
        listener.accept(null)
    }

    /**
     * A failure is reported exactly like a success, so the listener cannot tell the two outcomes
     * apart.
     */
    override fun uploadFailed(options: MRGSMap?, error: String?, context: MRGSMap?) {
        listener.accept(null)
    }
}
