package com.unity3d.ads.adplayer

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import org.json.JSONObject

/**
 * Flow that maps each value of the upstream flow to a JSONObject.
 */
class WebViewAdPlayerSpecialMapFlow(private val upstream: Flow<Any?>) : Flow<JSONObject> {
    override suspend fun collect(collector: FlowCollector<JSONObject>) {
        // Each collect call wraps the given collector anew and collects upstream again.
        upstream.collect(MappedJsonCollector(collector))
    }
}
