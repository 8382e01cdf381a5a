/*
 * Schedules a retry of Didomi initialization when the SDK reports an error before it becomes
 * ready. error() posts one delayed runnable on the main looper, and an atomic flag stops repeated
 * errors from stacking retries. ready() clears that flag and cancels any pending post. When the
 * runnable fires, it checks readiness and the enable flag again before it invokes the supplied
 * listener.
 */
package games.my.mrgs.didomi.internal

import android.os.Handler
import android.os.Looper
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import io.didomi.sdk.Didomi
import io.didomi.sdk.events.ErrorEvent
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.events.ReadyEvent
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Delay in milliseconds between an error and the retry, passed to Handler.postDelayed.
 */
private const val RE_INIT_DELAY = 3000L

/**
 * To handle cases when for some reason didomi failed to initialize.
 */
internal class AutoReInitializer(
    private val didomi: Didomi,
    private val listener: () -> Unit
) : EventListener() {

    /**
     * Volatile because it may be toggled from any thread while error() and onReinitialize() read
     * it; disabling stops new retries from being scheduled and makes an already posted retry exit
     * without calling the listener.
     */
    @Volatile
    private var isAutoReInitializeEnabled = true
    /**
     * True from the moment a retry is posted until it runs or ready() cancels it.
     */
    private val isReInitializationRunning = AtomicBoolean(false)
    /**
     * Bound to the main looper, so onReinitialize runs on the main thread whichever thread
     * delivered the error.
     */
    private val handler = Handler(Looper.getMainLooper())

    // Same instance for posting and removing, so a pending re-initialization can be cancelled
    private val reinitializeRunnable = Runnable { onReinitialize() }

    fun setAutoReInitializeEnabled(isAutoReInitializeEnabled: Boolean) {
        this.isAutoReInitializeEnabled = isAutoReInitializeEnabled
    }

    override fun ready(event: ReadyEvent) {
        MRGSLog.d("MRGSDidomiAutoReInitializer#onReady")
        MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic::class.java).initialized()
        // The diagnostic is marked initialized on every ready event, but cancellation happens only
        // when a retry is pending.
        if (isReInitializationRunning.get()) {
            isReInitializationRunning.set(false)
            handler.removeCallbacks(reinitializeRunnable)
        }
    }

    override fun error(event: ErrorEvent) {
        MRGSLog.d("MRGSDidomiAutoReInitializer#onError: ${event.errorMessage}")
        // Example: three errors within 3000 ms before readiness post a single retry, because the
        // second and third errors see the flag already set.
        if (!didomi.isReady && isAutoReInitializeEnabled && !isReInitializationRunning.get()) {
            isReInitializationRunning.set(true)
            handler.postDelayed(reinitializeRunnable, RE_INIT_DELAY)
        }
    }

    fun onReinitialize() {
        // The flag is cleared first so that an error arriving after this retry can schedule
        // another one.
        isReInitializationRunning.set(false)
        if (didomi.isReady) {
            MRGSLog.d("MRGSDidomiAutoReInitializer skip reinitialization, cause: Didomi is ready.")
            return
        }
        if (!isAutoReInitializeEnabled) {
            MRGSLog.d("MRGSDidomiAutoReInitializer skip reinitialization, cause: AutoReInitializer was disabled.")
            return
        }
        listener()
    }
}
