/*
 * Saves tracking links as one JSON array string in a private preferences file and reads them back.
 * write replaces the whole stored array with the given list, leaving out entries that fail to
 * convert, and returns whether the commit succeeded. read returns an empty list when nothing is
 * stored or the text does not parse, and skips single bad entries so the rest still load.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import android.content.SharedPreferences
import games.my.mrgs.MRGSLog
import org.json.JSONArray
import org.json.JSONException

internal class AdTrackingLinkStorage {
    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences("games.my.mrgs.advertising.tracking-links", Context.MODE_PRIVATE)
    }

    fun write(context: Context, links: List<AdTrackingLink>): Boolean {
        val json = JSONArray()
        for (link in links) {
            try {
                json.put(link.toJson())
            } catch (jsonEx: JSONException) {
                MRGSLog.d("MRGSAdvertising(Storage) failed creation json: $jsonEx")
            }
        }
        MRGSLog.d("MRGSAdvertising(Storage) saved links: ${json.length()}")
        // commit writes synchronously on the calling thread; an empty list stores "[]", which read
        // turns back into an empty list.
        return getPrefs(context).edit().putString("links", json.toString()).commit()
    }

    fun read(context: Context): List<AdTrackingLink> {
        val links = ArrayList<AdTrackingLink>()
        val prefs = getPrefs(context)
        val jsonString = prefs.getString("links", null)
        if (jsonString == null || jsonString.isEmpty()) return links
        var jsonArray: JSONArray? = null
        try {
            jsonArray = JSONArray(jsonString)
        } catch (ex: JSONException) {
            MRGSLog.d("MRGSAdvertising failed couldn't read tracking links json: $ex")
        }
        if (jsonArray == null || jsonArray.length() == 0) return links
        val count = jsonArray.length()
        for (i in 0 until count) {
            try {
                val json = jsonArray.getJSONObject(i)
                val link = AdTrackingLink(json)
                links.add(link)
            } catch (e: JSONException) {
                MRGSLog.d("MRGSAdvertising failed couldn't read tracking link json: $e")
            }
        }
        return links
    }
}
