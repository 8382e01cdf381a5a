/*
 * Holds one tracking URL with an atomic failed-attempt count shared across threads, and converts
 * it to and from a JSON object with link and attempts fields.
 */
package games.my.mrgs.advertising.internal

import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

internal class AdTrackingLink(val link: String, val attempts: AtomicInteger = AtomicInteger(0)) {

    constructor(json: JSONObject) : this(json.getString("link"), AtomicInteger(json.getInt("attempts")))

    fun toJson(): JSONObject {
        val root = JSONObject()
        root.put("link", link)
        root.put("attempts", attempts.get())
        return root
    }
}
