/*
 * Checks that UndispatchedContextCollector runs the wrapped collector inside the given context.
 * Each emit sees the coroutine name and the thread-local value, and the thread local is unset
 * again once emit returns.
 */
package ph

import kotlinx.coroutines.*
import kotlinx.coroutines.flow.FlowCollector
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UndispatchedContextCollectorTest {
    @Test
    fun emitsEachValueInsideItsContext() = runBlocking {
        val local = ThreadLocal<String>()
        val seen = mutableListOf<String>()
        val collector = FlowCollector<Any?> { v ->
            seen += "$v:${currentCoroutineContext()[CoroutineName]?.name}:${local.get()}"
        }
        val w = UndispatchedContextCollector(collector, CoroutineName("in") + local.asContextElement("tl"))
        w.emit(1)
        w.emit(2)
        assertEquals(listOf("1:in:tl", "2:in:tl"), seen)
        assertNull(local.get())
    }
}
