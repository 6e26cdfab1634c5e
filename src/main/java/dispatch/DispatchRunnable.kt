/*
 * Runnable that carries two objects plus an action code, so that one class can hold six deferred
 * actions. Each public constructor fixes the code that run() later switches on. run() casts first
 * and second back to the types that constructor accepted, so each constructor and its branch must
 * stay matched. The actions pass a loaded typeface to a font callback, forward a key event to the
 * player view, show an alert dialog with a dismiss listener, filter the channel grid by text, and
 * report the network type to a listener.
 */
package dispatch

import android.graphics.Typeface
import android.view.KeyEvent

import androidx.core.content.res.ResourcesCompat

import app.sbox.leanback.catchontv.PlayerActivity
import app.sbox.leanback.catchontv.SboxApplication

import com.google.android.exoplayer2.util.NetworkTypeObserver

import app.livetv.guide.LiveChannelFragment
import app.livetv.guide.PrepayDismissListener
import r2.SplashFragment

import guide.ChannelListAdapter

import j2.PlayerDismissListener

import search.AlertDialogFragment

/**
 * Runnable that performs one of several fixed actions, chosen by [type], on the two objects
 * it was created with.
 */
class DispatchRunnable private constructor(val first: Any?, val second: Any?, val type: Int) : Runnable {

    /**
     * The codes are not consecutive. 15 only has to equal the branch label in run().
     */
    constructor(observer: NetworkTypeObserver, listener: NetworkTypeObserver.Listener) : this(observer, listener, 15)
    constructor(activity: PlayerActivity, dialogFragment: AlertDialogFragment) : this(activity, dialogFragment, 3)
    constructor(dialogFragment: AlertDialogFragment, fragment: SplashFragment) : this(dialogFragment, fragment, 5)
    constructor(callback: ResourcesCompat.FontCallback, typeface: Typeface) : this(callback, typeface, 1)
    constructor(activity: PlayerActivity, event: KeyEvent) : this(activity, event, 2)
    constructor(text: android.text.Editable?, fragment: LiveChannelFragment) : this(text, fragment, 4)

    override fun run() {
        // A type with no matching branch falls through, and run() does nothing.
        when (type) {
            1 -> {
                val callback = first as ResourcesCompat.FontCallback
                val typeface = second as Typeface
                callback.onFontRetrieved(typeface)
            }
            2 -> {
                val activity = first as PlayerActivity
                val event = second as KeyEvent
                // playerView is asserted non-null, so a null view throws when this runs.
                activity.playerView!!.dispatchKeyEvent(event)
            }
            3 -> {
                val activity = first as PlayerActivity
                val dialogFragment = second as AlertDialogFragment
                dialogFragment.show(activity.supportFragmentManager, null)
                // Running the pending transaction right after show() creates the fragment's dialog
                // now, so the next line can attach the dismiss listener to it.
                activity.supportFragmentManager.executePendingTransactions()
                dialogFragment.dialog?.setOnDismissListener(PlayerDismissListener.DISMISS_EXIT)
            }
            4 -> {
                val text = first as android.text.Editable?
                val fragment = second as LiveChannelFragment
                // Null text still runs the filter, using an empty string.
                val filter = text?.toString() ?: ""
                val adapter = fragment.chGridView.adapter as ChannelListAdapter
                adapter.applyFilter(filter)
                // Selection goes back to the first item after the adapter's contents change.
                fragment.chGridView.selectedPosition = 0
            }
            5 -> {
                val dialogFragment = first as AlertDialogFragment
                val fragment = second as SplashFragment
                val zeroValue = SplashFragment.ZERO_VALUE
                val mainActivity = SboxApplication.mainActivity
                // With no main activity, no dialog is shown and the fragment gets no listener.
                if (mainActivity != null) {
                    dialogFragment.show(mainActivity.supportFragmentManager, null)
                    mainActivity.supportFragmentManager.executePendingTransactions()
                    dialogFragment.dialog?.setOnDismissListener(PrepayDismissListener(fragment, 1))
                }
            }
            15 -> {
                val observer = first as NetworkTypeObserver
                val listener = second as NetworkTypeObserver.Listener
                // Only the read of the network type is held under the observer's lock; the
                // listener runs after it is released.
                val networkType = observer.networkType
                listener.onNetworkTypeChanged(networkType)
            }
        }
    }
}
