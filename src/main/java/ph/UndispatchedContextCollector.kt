/*
 * Wraps a downstream flow collector so that each emitted value is delivered inside one fixed
 * coroutine context. The context's thread-context data and the emit lambda are built once and
 * reused by every emit call.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")
package ph

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.withContextUndispatched
import kotlinx.coroutines.internal.threadContextElements
import kotlin.coroutines.CoroutineContext

// Emits each value into the downstream collector inside the given context without dispatching
class UndispatchedContextCollector(downstream: FlowCollector<Any?>, @JvmField val emitContext: CoroutineContext) : FlowCollector<Any?> {
    /**
     * Computed once at construction, so no emit call has to scan the context's thread-context
     * elements again.
     */
    @JvmField val countOrElement = threadContextElements(emitContext)
    @JvmField val emitRef: suspend (Any?) -> Unit = { value -> downstream.emit(value) }
    override suspend fun emit(value: Any?) {
        return withContextUndispatched(emitContext, value, countOrElement, emitRef)
    }
}
