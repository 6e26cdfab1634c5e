/*
 * Holds one coroutine helper that raises an exception only after the caller has actually
 * suspended.
 */
@file:JvmName("KotlinExtensions")

package retrofit2

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.intercepted
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.resumeWithException

// Suspends first and rethrows the exception from a dispatched task
internal suspend fun suspendAndThrow(exception: Exception): Nothing = suspendCoroutineUninterceptedOrReturn { continuation ->
    val dispatcher: CoroutineDispatcher = Dispatchers.Default
    // intercepted() resumes through the caller's own dispatcher, so the exception surfaces in the
    // caller's context rather than on the Default thread.
    dispatcher.dispatch(continuation.context, Runnable { continuation.intercepted().resumeWithException(exception) })
    // The function never returns normally.
    COROUTINE_SUSPENDED
}
