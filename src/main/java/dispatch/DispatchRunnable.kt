package dispatch

import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.media.MediaCodec
import android.net.Uri
import android.view.KeyEvent
import android.view.Surface
import android.view.View

import androidx.constraintlayout.motion.widget.c_2

import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication

import c6.u_2

import com.google.android.exoplayer2.video.spherical.SphericalGLSurfaceView

import d4.a0_2
import d4.a1_2
import d4.d0_2
import d4.y_2
import d4.z0_2

import app.livetv.guide.LiveChannelFragment
import app.livetv.guide.PrepayDismissListener
import fragments.SplashFragment

import h5.c0_2

import java.util.Arrays

import m4.w_2

import model.ChannelListAdapter

import org.chromium.base.Callback
import org.chromium.base.UnownedUserData
import org.chromium.base.UnownedUserDataHost
import org.chromium.base.task.AsyncTask

import j2.PlayerDismissListener

import search.AlertDialogFragment
import search.SearchFragment

import util.BlockRunner

/**
 * Runnable that performs one of several fixed actions, chosen by [type], on the two objects
 * it was created with.
 */
class DispatchRunnable private constructor(val first: Any?, val second: Any?, val type: Int) : Runnable {

    constructor(observer: u_2, listener: u_2.b_2) : this(observer, listener, 15)
    constructor(dispatcher: f4.m_2.a_2, value: String) : this(dispatcher, value, 8)
    constructor(host: UnownedUserDataHost, data: UnownedUserData) : this(host, data, 23)
    constructor(activity: PlayerActivity, dialogFragment: AlertDialogFragment) : this(activity, dialogFragment, 3)
    constructor(dialogFragment: AlertDialogFragment, fragment: SplashFragment) : this(dialogFragment, fragment, 5)
    constructor(runner: BlockRunner, block: p8.a_2) : this(runner, block, 21)
    constructor(fragment: SearchFragment, index: q8.t_2) : this(fragment, index, 20)
    constructor(playerInternal: a0_2, message: z0_2) : this(playerInternal, message, 7)
    constructor(callback: Callback<*>, result: Any?) : this(callback, result, 22)
    constructor(callback: b0.h_2.e_2, typeface: Typeface) : this(callback, typeface, 1)
    constructor(player: y_2, update: a0_2.d_2) : this(player, update, 6)
    constructor(callback: z4.f_2, codec: MediaCodec?) : this(callback, codec, 10)
    constructor(period: c0_2, seekMap: w_2) : this(period, seekMap, 12)
    constructor(bundle: n5.b_2.c_2, uri: Uri) : this(bundle, uri, 14)
    constructor(dispatcher: d6.o_2.a_2, videoSize: d6.p_2) : this(dispatcher, videoSize, 16)
    constructor(reference: com.google.android.exoplayer2.drm.b_2.e_2, format: d0_2) : this(reference, format, 9)
    constructor(activity: PlayerActivity, event: KeyEvent) : this(activity, event, 2)
    constructor(dispatcher: d6.o_2.a_2, exception: Exception) : this(dispatcher, exception, 18)
    constructor(task: AsyncTask<*>, result: Any?) : this(task, result, 24)
    constructor(transition: c_2, views: Array<View>) : this(transition, views, 0)
    constructor(dispatcher: d6.o_2.a_2, value: String) : this(dispatcher, value, 17)
    constructor(view: SphericalGLSurfaceView, surfaceTexture: SurfaceTexture) : this(view, surfaceTexture, 19)
    constructor(text: android.text.Editable?, fragment: LiveChannelFragment) : this(text, fragment, 4)

    /**
     * Any type without its own branch, including 24, falls to the else branch, so its first object
     * must be an AsyncTask.
     */
    override fun run() {
        when (type) {
            0 -> {
                val transition = first as c_2
                val views = second as Array<View>
                // A tag id of -1 means that step is skipped; otherwise the p_3 tag gets the
                // current nanoTime and the q tag is cleared.
                if (transition.p_3 != -1) {
                    for (view in views) {
                        view.setTag(transition.p_3, System.nanoTime())
                    }
                }
                if (transition.q != -1) {
                    for (view in views) {
                        view.setTag(transition.q, null)
                    }
                }
            }
            1 -> {
                val callback = first as b0.h_2.e_2
                val typeface = second as Typeface
                callback.e(typeface)
            }
            2 -> {
                val activity = first as PlayerActivity
                val event = second as KeyEvent
                val defaultIndex = PlayerActivity.DEFAULT_INDEX
                activity.playerView!!.dispatchKeyEvent(event)
            }
            3 -> {
                val activity = first as PlayerActivity
                val dialogFragment = second as AlertDialogFragment
                val defaultIndex = PlayerActivity.DEFAULT_INDEX
                dialogFragment.show(activity.supportFragmentManager, null)
                // show() only schedules a fragment transaction; running it now creates the dialog
                // so the dismiss listener can be set. If the dialog is still null the listener is
                // skipped.
                activity.supportFragmentManager.executePendingTransactions()
                dialogFragment.dialog?.setOnDismissListener(PlayerDismissListener.DISMISS_EXIT)
            }
            4 -> {
                val text = first as android.text.Editable?
                val fragment = second as LiveChannelFragment
                // A null Editable is treated as an empty filter.
                val filter = text?.toString() ?: ""
                val adapter = fragment.channelGridView.adapter as ChannelListAdapter
                adapter.applyFilter(filter)
                // Selection goes back to the first item because filtering changes the list.
                fragment.channelGridView.selectedPosition = 0
            }
            5 -> {
                val dialogFragment = first as AlertDialogFragment
                val fragment = second as SplashFragment
                val zeroValue = SplashFragment.ZERO_VALUE
                val mainActivity = SboxApplication.mainActivity
                if (mainActivity != null) {
                    dialogFragment.show(mainActivity.supportFragmentManager, null)
                    // Same order as type 3, but on the application's main activity; with no main
                    // activity nothing is shown.
                    mainActivity.supportFragmentManager.executePendingTransactions()
                    dialogFragment.dialog?.setOnDismissListener(PrepayDismissListener(fragment, 1))
                }
            }
            6 -> {
                val player = first as y_2
                val update = second as a0_2.d_2
                // The update's count is taken off w first; its flagged values are folded into x, y
                // and z on every update, but the rest is applied only once w reaches zero.
                player.w -= update.c
                val remainingCount = player.w
                if (update.d) {
                    player.x = update.e
                    player.y = true
                }
                if (update.f) {
                    player.z = update.g
                }
                if (remainingCount == 0) {
                    val timeline = update.b.a
                    // When the timeline goes from non-empty to empty, F and G are reset to -1 and
                    // 0.
                    if (!player.E.a.s() && timeline.s()) {
                        player.F = -1
                        player.G = 0
                    }
                    if (!timeline.s()) {
                        val children = (timeline as a1_2).n
                        val immutableChildren = Arrays.asList(*children)
                        // Children are copied into l by index, so the check requires both to have
                        // the same size.
                        a0.e_2.l(immutableChildren.size == player.l.size)
                        for (index in immutableChildren.indices) {
                            player.l[index].b = immutableChildren[index]
                        }
                    }
                    var positionDiscontinuity = false
                    // This stays the position passed on unless y is set and the new state differs
                    // in b or d from E.
                    var discontinuityPositionMs: Long = -9223372036854775807L
                    if (player.y) {
                        positionDiscontinuity =
                            update.b.b != player.E.b || update.b.d != player.E.s
                        if (positionDiscontinuity) {
                            // With an empty timeline, or when a() holds for the new b, d is used
                            // as is; otherwise w0 works it out against the timeline.
                            discontinuityPositionMs = if (timeline.s() || update.b.b.a()) {
                                update.b.d
                            } else {
                                player.w0(timeline, update.b.b, update.b.d)
                            }
                        }
                    }
                    // Cleared before E0 so the next batch starts without a pending discontinuity.
                    player.y = false
                    player.E0(
                        update.b,
                        1,
                        player.z,
                        false,
                        positionDiscontinuity,
                        player.x,
                        discontinuityPositionMs,
                        -1
                    )
                }
            }
            7 -> {
                val playerInternal = first as a0_2
                val message = second as z0_2
                try {
                    playerInternal.b(message)
                } catch (e: d4.n_2) {
                    c6.q_2.b(
                        "ExoPlayerImplInternal",
                        "Unexpected error delivering message on external thread.",
                        e
                    )
                    // Logged first, then rethrown unchecked because run() cannot throw a checked
                    // exception.
                    throw RuntimeException(e)
                }
            }
            8 -> {
                val dispatcher = first as f4.m_2.a_2
                val value = second as String
                val listener = dispatcher.b
                c6.f0_2.a
                listener.T(value)
            }
            9 -> {
                val reference = first as com.google.android.exoplayer2.drm.b_2.e_2
                val format = second as d0_2
                val manager = reference.`this$0`
                // f runs only when p is non-zero and e is not set; its result is kept in d and the
                // reference is added to n.
                if (manager.p != 0 && !reference.e) {
                    reference.d = manager.f(manager.t!!, reference.c, format, false)
                    reference.`this$0`.n.add(reference)
                }
            }
            10 -> {
                val callback = first as z4.f_2
                val codec = second as MediaCodec?
                synchronized(callback.a) {
                    if (callback.l) return
                    val numRunningTasks = --(callback.k)
                    when {
                        // Only the call that brings k to zero starts the codec; a negative count
                        // is reported as an IllegalStateException instead.
                        numRunningTasks > 0L -> {
                            return
                        }
                        numRunningTasks < 0L -> {
                            callback.d(IllegalStateException())
                        }
                        else -> {
                            callback.b()
                            if (codec == null) return
                            try {
                                codec.start()
                            } catch (e: IllegalStateException) {
                                callback.d(e)
                            } catch (e: Exception) {
                                callback.d(IllegalStateException(e))
                            }
                        }
                    }
                }
            }
            12 -> {
                val period = first as c0_2
                val seekMap = second as w_2
                // Once w is set, seekMap is replaced by a fixed map built from
                // -9223372036854775807 and 0, though E still comes from seekMap.
                period.D = if (period.w == null) seekMap else w_2.b_2(-9223372036854775807L, 0)
                period.E = seekMap.i()
                // F holds only when K is -1 and seekMap.i() returns -9223372036854775807; G is
                // then 7, otherwise 1.
                period.F = period.K == -1L && seekMap.i() == -9223372036854775807L
                period.G = if (period.F) 7 else 1
                (period.l as h5.d0_2).z(period.E, seekMap.f(), period.F)
                if (!period.A) {
                    period.z()
                }
            }
            13 -> {
                @Suppress("UNUSED_VARIABLE")
                val source = first as i5.b_2.a_2
                @Suppress("UNUSED_VARIABLE")
                val event = second as h5.s_2.a_2
                // Always fails once both objects have been type-checked.
                throw NullPointerException()
            }
            14 -> {
                val bundle = first as n5.b_2.c_2
                val uri = second as Uri
                // n is cleared before b runs, so b sees it false.
                bundle.n = false
                bundle.b(uri)
            }
            15 -> {
                val observer = first as u_2
                val listener = second as u_2.b_2
                val limit: Int
                // Only the read of d is held under the lock on c; the listener runs after it is
                // released.
                synchronized(observer.c) {
                    limit = observer.d
                }
                listener.a(limit)
            }
            16 -> {
                val dispatcher = first as d6.o_2.a_2
                val videoSize = second as d6.p_2
                val listener = dispatcher.b
                c6.f0_2.a
                listener.c(videoSize)
            }
            17 -> {
                val dispatcher = first as d6.o_2.a_2
                val value = second as String
                val listener = dispatcher.b
                c6.f0_2.a
                listener.j(value)
            }
            18 -> {
                val dispatcher = first as d6.o_2.a_2
                val exception = second as Exception
                val listener = dispatcher.b
                c6.f0_2.a
                listener.K(exception)
            }
            19 -> {
                val view = first as SphericalGLSurfaceView
                val surfaceTexture = second as SurfaceTexture
                val oldSurfaceTexture = view.l
                val oldSurface = view.m
                // The new texture and surface are stored and handed to every listener before the
                // old pair is released, so no listener is left holding a released surface.
                val surface = Surface(surfaceTexture)
                view.l = surfaceTexture
                view.m = surface
                for (listener in view.f) {
                    listener.o(surface)
                }
                // Both old values are null the first time, and then nothing is released.
                oldSurfaceTexture?.release()
                oldSurface?.release()
            }
            20 -> {
                val fragment = first as SearchFragment
                val index = second as q8.t_2
                val defaultIndex = SearchFragment.DEFAULT_INDEX
                fragment.selectIndex(index.element)
            }
            21 -> {
                val runner = first as BlockRunner
                val block = second as p8.a_2
                // The flag is true only while e() runs.
                runner.isRunningBlock = true
                block.e()
                runner.isRunningBlock = false
            }
            22 -> {
                runCallback()
            }
            23 -> {
                val host = first as UnownedUserDataHost
                val data = second as UnownedUserData
                UnownedUserDataHost.a(host, data)
            }
            else -> {
                val task = first as AsyncTask<*>
                val result = second
                AsyncTask.b(task, result)
            }
        }
    }

    private fun runCallback() {
        org.chromium.base.b_2.c(first as Callback<*>, second)
    }
}
