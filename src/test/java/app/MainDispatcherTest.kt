/*
 * Checks how Dispatchers.Main schedules work under Robolectric's paused main looper. A launch
 * waits until the looper is idled, and delays and timeouts fire only once fake time reaches them.
 * Cancelling removes the pending delay, and Main.immediate runs inline only on the main thread.
 */
package app

import android.os.Looper
import kotlinx.coroutines.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.coroutines.EmptyCoroutineContext

@RunWith(RobolectricTestRunner::class)
class MainDispatcherTest {
    private val looper = shadowOf(Looper.getMainLooper())

    @Test
    fun mainRunsOnLooperAndResumesAfterDelay() {
        val log = mutableListOf<String>()
        MainScope().launch {
            log += "start:" + (Looper.myLooper() == Looper.getMainLooper())
            delay(1000)
            log += "resumed"
        }
        // Nothing has run yet because MainScope dispatches to the main looper, which the test
        // advances by hand.
        assertTrue(log.isEmpty())
        looper.idle()
        assertEquals(listOf("start:true"), log)
        looper.idleFor(Duration.ofMillis(999))
        assertEquals(1, log.size)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals("resumed", log.last())
    }

    @Test
    fun cancelRemovesDelayAndTimeoutFires() {
        val job = MainScope().launch { delay(5000) }
        looper.idle()
        job.cancel()
        looper.idle()
        // A result of ZERO means the looper has no scheduled task left once the cancelled delay is
        // gone.
        assertEquals(Duration.ZERO, looper.nextScheduledTaskTime)
        var result: Int? = 0
        MainScope().launch { result = withTimeoutOrNull(500) { delay(1000); 1 } }
        looper.idleFor(Duration.ofMillis(500))
        assertNull(result)
    }

    @Test
    fun immediateSkipsDispatchOnlyOnMainLooper() {
        var ran = false
        MainScope().launch(Dispatchers.Main.immediate) { ran = true }
        assertTrue(ran)
        var offMain = false
        // On a new thread, immediate still needs dispatch, so the flag comes back true.
        Thread { offMain = Dispatchers.Main.immediate.isDispatchNeeded(EmptyCoroutineContext) }
            .apply { start(); join() }
        assertTrue(offMain)
    }
}
