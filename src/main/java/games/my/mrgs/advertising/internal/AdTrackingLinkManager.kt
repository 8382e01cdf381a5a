/*
 * Keeps a list of tracking URLs and sends each by HTTP GET on one background thread, removing
 * links that succeed, that throw an unexpected exception or that fail more than ten times. onStart
 * lifts the shutdown flag, loads saved links once and starts a pass; onStop raises the flag, which
 * halts a running pass before its next link, and saves what is left. update starts a pass only
 * when links exist, the manager is started and no pass is running. The list is shared between
 * callers and the executor thread, so bulk reads and writes hold its lock.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

internal object AdTrackingLinkManager {
    private const val TRACKING_ERROR_EVENT_NAME = "advertising_tracking_error"

    private val client: RestClient = RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor())
            .build()
    private val executor = Executors.newSingleThreadExecutor()
    private val isRunning = AtomicBoolean(false)
    /**
     * Starts true, so links added before onStart are only queued and nothing is sent until onStart
     * runs.
     */
    private val isShutDown = AtomicBoolean(true)
    private val isSaveRunning = AtomicBoolean(false)
    private val isPrepared = AtomicBoolean(false)
    private val storage = AdTrackingLinkStorage()
    private val readyLinks: MutableList<AdTrackingLink> = Collections.synchronizedList(ArrayList())

    fun addLinks(context: Context, links: List<String>) {
        // AdTrackingLink has no equals, so two adds of one URL make two entries, and the later
        // removeAll drops exactly the objects that were sent.
        for (link in links) readyLinks.add(AdTrackingLink(link))
        update(context.applicationContext)
    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        prepare(context.applicationContext)
        update(context.applicationContext)
    }

    private fun prepare(context: Context) {
        // getAndSet lets saved links load only once for this object, so a second onStart does not
        // add them again.
        if (!isPrepared.getAndSet(true)) {
            synchronized(readyLinks) { readyLinks.addAll(storage.read(context)) }
        }
    }

    fun onStop(context: Context) {
        isShutDown.set(true)
        saveLinks(context.applicationContext)
    }

    private fun saveLinks(context: Context) {
        if (!isSaveRunning.getAndSet(true)) {
            synchronized(readyLinks) { storage.write(context, readyLinks) }
            isSaveRunning.set(false)
        }
    }

    fun update(context: Context) {
        if (readyLinks.isEmpty()) return
        if (isShutDown.get()) return
        // getAndSet both tests and claims the flag, so two callers cannot submit two passes at
        // once.
        if (isRunning.getAndSet(true)) return
        executor.submit {
            MRGSLog.d("MRGSAdvertising(LinkManager) ready links: ${readyLinks.size}")
            val links = LinkedBlockingQueue<AdTrackingLink>()
            // The pass works on a copy, so the lock is not held during network calls and links
            // added meanwhile wait for a later pass.
            synchronized(readyLinks) { links.addAll(readyLinks) }
            MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${links.size}")
            val sentLinks: MutableList<AdTrackingLink> = ArrayList()
            var link = links.poll()
            MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${link?.link}")
            while (!isShutDown.get() && link != null) {
                try {
                    val request = HttpRequest.Builder().apply {
                        url(link.link)
                        get()
                    }.build()
                    val resp = client.newCall(request).execute()
                    if (!resp.isSuccessful()) {
                        // attempts is saved with the link and kept across passes: a link starting
                        // at 0 is dropped on its eleventh failure, when the count reaches 11, and
                        // reported once.
                        if (link.attempts.incrementAndGet() > 10) {
                            sentLinks.add(link)
                            trackFailedSending(link, resp.message())
                        }
                    } else {
                        sentLinks.add(link)
                    }
                } catch (e: IOException) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $e")
                    if (link.attempts.incrementAndGet() > 10) {
                        sentLinks.add(link)
                        trackFailedSending(link, e.message ?: "Unknown io exception.")
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) Couldn't send link, cause: $e")
                    sentLinks.add(link)
                } finally {
                    link = links.poll()
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${link?.link}")
                    MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${links.size}")
                }
            }
            MRGSLog.d("MRGSAdvertising(LinkManager) sent links: ${sentLinks.size}")
            // Failed links with ten or fewer attempts are not in sentLinks and stay for a later
            // pass.
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready link before removing: ${readyLinks.size}")
                readyLinks.removeAll(sentLinks)
                MRGSLog.d("MRGSAdvertising(LinkManager) ready link after removing: ${readyLinks.size}")
            }
            saveLinks(context)
            isRunning.set(false)
            // Starts another pass only for links added while this one ran. Links that failed wait
            // for the next addLinks or onStart, so a failing server is not retried at once.
            if (synchronized(readyLinks) { readyLinks.any { it.attempts.get() == 0 } }) update(context)
        }
    }

    private fun trackFailedSending(link: AdTrackingLink, message: String) {
        MRGSTracker.trackEvent(
                TRACKING_ERROR_EVENT_NAME, mutableMapOf(
                        "customString1" to TRACKING_ERROR_EVENT_NAME,
                        "customParams" to mutableMapOf("link" to link.link, "errorMessage" to message)
                )
        )
    }
}
