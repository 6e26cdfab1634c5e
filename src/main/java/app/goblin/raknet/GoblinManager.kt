package app.goblin.raknet

import com.synedor.goblin.GoblinNative
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The local goblin server, whose peers' data LoopbackDataSource plays, and its transfer figures.
 */
object GoblinManager {
    class State(
        @JvmField val downloaded: Long = 0L,
        @JvmField val uploaded: Long = 0L,
        @JvmField val downloadSpeed: Double = 0.0,
        @JvmField val uploadSpeed: Double = 0.0
    )

    /**
     * Reading it before assignment throws UninitializedPropertyAccessException.
     */
    lateinit var goblinServer: GoblinNative

    /**
     * Starts with every figure at zero.
     */
    val state: StateFlow<State> = MutableStateFlow(State())
}
