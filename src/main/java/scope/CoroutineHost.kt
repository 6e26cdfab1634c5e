package scope

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlin.coroutines.CoroutineContext

/**
 * Built once per process, so every implementer shares one SupervisorJob and the IO dispatcher.
 */
private val hostContext = SupervisorJob() + Dispatchers.IO

/**
 * A long-lived scope on the IO dispatcher for a process-wide object; a failing child does not
 * cancel the others.
 */
interface CoroutineHost : CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = hostContext
}
