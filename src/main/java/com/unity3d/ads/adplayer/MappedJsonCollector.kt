/*
 * Adapts a flow of mixed values into a flow of JSONObject by converting each value in emit and
 * handing the result to the downstream collector.
 */
package com.unity3d.ads.adplayer

import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Collector behind WebViewAdPlayerSpecialMapFlow: passes a JSONObject on as it is, and a map or
 * JSON text as the JSONObject it makes.
 */
class MappedJsonCollector(private val downstream: FlowCollector<JSONObject>) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Any other value is parsed from its toString text, so null becomes the text "null", and
        // text that is not a JSON object makes the JSONObject constructor throw JSONException.
        downstream.emit(
            when (value) {
                is JSONObject -> value
                is Map<*, *> -> JSONObject(value)
                else -> JSONObject(value.toString())
            }
        )
    }
}
