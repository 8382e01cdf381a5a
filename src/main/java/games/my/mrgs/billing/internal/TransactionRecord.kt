/*
 * Records that a user has a transaction, together with a Unix time, and round-trips through JSON
 * under the keys transaction, userId and transactionTime. Equality and hashing use only the
 * transaction and user ids.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS

import org.json.JSONException
import org.json.JSONObject

internal class TransactionRecord {

    val transactionId: String
    val transactionTime: Long
    val userId: String

    constructor(transactionId: String, userId: String) {
        this.transactionId = transactionId
        this.userId = userId
        // The time is taken from MRGS.timeUnix when the record is created, not from the purchase
        // itself.
        transactionTime = MRGS.timeUnix().toLong()
    }

    constructor(transactionId: String, userId: String, transactionTime: Long) {
        this.transactionId = transactionId
        this.userId = userId
        this.transactionTime = transactionTime
    }

    /**
     * Missing keys produce empty ids and a time of 0 rather than an exception.
     */
    constructor(jsonObject: JSONObject) {
        transactionId = jsonObject.optString("transaction", "")
        userId = jsonObject.optString("userId", "")
        transactionTime = jsonObject.optLong("transactionTime")
    }

    @Throws(JSONException::class)
    fun toJson() = JSONObject().apply {
        put("transaction", transactionId)
        put("userId", userId)
        put("transactionTime", transactionTime)
    }

    /**
     * The time is left out of equality, so the same transaction for the same user matches whenever
     * it was recorded. For example, (t1, u1, 100) equals (t1, u1, 200).
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }

        return if (other == null || TransactionRecord::class.java != other.javaClass) {
            false
        } else {
            val that = other as TransactionRecord
            transactionId == that.transactionId && userId == that.userId
        }
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }
}
