/*
 * Keeps one random UUID string per waterfall: getOrCreate makes it on the first call and returns
 * that same value until reset() clears it, and the call after a reset makes a new one.
 */
package com.ironsource.adapters.custom.mrgs

import java.util.UUID

/**
 * Keeps one waterfall id for the loads of one ad kind until reset. Loads ask on a background
 * thread while the host resets on its own, hence the lock.
 */
class WaterfallIdManager {
    private var id: String? = null

    @Synchronized
    fun getOrCreate(): String = id ?: UUID.randomUUID().toString().also { id = it }

    @Synchronized
    fun reset() {
        id = null
    }
}
