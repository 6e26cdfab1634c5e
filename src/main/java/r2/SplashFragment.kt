/*
 * Shows a spinning loading ring while the startup check runs, then acts on the server answer held
 * in serverData. The chain runs showNotification, then handleOpState, then loadData: a
 * notification dialog can pause the chain first, state 3 reveals the code-entry view, state 0
 * loads app data, and any other state ends in an unsupported-device dialog. After a successful
 * load, loadData starts the background timers and network loop, schedules a delayed
 * network-callback setup, and opens either the main fragment or a first-run group setup dialog.
 */
package r2

import android.animation.ValueAnimator
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import com.synedor.app.secure5.SecurexService
import j2.PlayerDialogClick
import j2.PlayerDismissListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.npt.NptClient
import app.npt.Secure5Service
import app.goblin.raknet.ServiceConfig
import app.channels.ChannelList
import app.channels.ContentsManager
import app.channels.GoblinManager
import app.channels.GoblinNetworkCallback
import app.channels.ProgramDataManager
import app.livetv.guide.GroupSetFragment
import app.livetv.guide.PrepayButtonClickListener
import app.livetv.guide.PrepayDialogClickListener
import app.livetv.guide.initialization
import app.livetv.guide.ConfirmDialogClickListener
import app.livetv.guide.MainRefreshDismissListener
import appinfo.AppInfo
import org.json.JSONObject
import search.AlertDialogFragment
import device.DeviceInfo
import w7.LoadingDrawable
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

class SplashFragment : Fragment() {
	companion object {
		const val ZERO_VALUE = 0
	}

	/**
	 * Set in onCreateView and reused as the icon of every dialog below, so those dialogs need
	 * onCreateView to have run first.
	 */
	var iconResId = 0
	/**
	 * Every branch of the chain reads this. While it is still empty, showNotification finds no
	 * notification, getInt fails so opState stays -1, and handleOpState shows the
	 * unsupported-device dialog.
	 */
	var serverData = JSONObject()
	lateinit var bgView: View
	lateinit var inputView: View
	lateinit var dsnLabel: TextView
	lateinit var codeEdit: EditText
	lateinit var clearButton: Button
	lateinit var okButton: Button
	var loadingDrawable: LoadingDrawable? = null

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
		val contentsManager = ContentsManager.getInstance()
		contentsManager.isLoaded = false
		val rootView = inflater.inflate(R.layout.splash_fragment, container, false)
		bgView = rootView.findViewById(R.id.splashBgView)
		val msgLbl: TextView = rootView.findViewById(R.id.splashMsgLbl)
		msgLbl.setText(R.string.msg_check_auth)
		iconResId = AppInfo.getAppIconResId()
		bgView.setBackgroundColor(Color.parseColor("#FFFFFF"))
		val drawable = LoadingDrawable(context, iconResId)
		loadingDrawable = drawable
		// Clamp the ring thickness and length to the drawable's size
		val thickness = max(1, min(50, drawable.viewHeight / 2)) * 2
		// The drawable is rebuilt only when a value changes. This first rebuild still uses the old
		// ringLength.
		if (drawable.ringThickness != thickness) {
			drawable.ringThickness = thickness
			drawable.rebuild(drawable.viewWidth, drawable.ringLength, thickness)
			drawable.invalidateSelf()
		}
		val sized = loadingDrawable!!
		// The length ranges from 8 to 800: a viewWidth of 3 gives 6, raised to 8, and a viewWidth
		// of 500 gives 1000, capped at 800. The rebuild here reads the thickness already set
		// above, so these two blocks must stay in this order.
		val length = max(8, min(sized.viewWidth * 2, 800))
		if (length != sized.ringLength) {
			sized.ringLength = length
			sized.rebuild(sized.viewWidth, length, sized.ringThickness)
			sized.invalidateSelf()
		}
		val imgView: ImageView = rootView.findViewById(R.id.playerLoadingImg)
		imgView.setImageDrawable(loadingDrawable)
		val ring = loadingDrawable!!
		ring.animating = true
		// A new animator is built only if the drawable has none: it runs 0 to 1 over 5 seconds and
		// repeats until cancelled. An animator that is already present keeps its own settings.
		if (ring.animator == null) {
			val animator = ValueAnimator.ofFloat(0.0f, 1.0f)
			animator.interpolator = DecelerateInterpolator()
			animator.repeatMode = ValueAnimator.RESTART
			animator.repeatCount = ValueAnimator.INFINITE
			animator.duration = 5000L
			ring.animator = animator
		}
		// The drawable itself is the update listener, so it receives each animation step.
		ring.animator!!.addUpdateListener(ring)
		ring.animator!!.start()
		inputView = rootView.findViewById(R.id.inputView)
		val activatedLbl: TextView = rootView.findViewById(R.id.activatedLbl)
		val expiryDateLbl: TextView = rootView.findViewById(R.id.expiryLbl)
		dsnLabel = rootView.findViewById(R.id.dsnLbl)
		codeEdit = rootView.findViewById(R.id.codeEdit)
		clearButton = rootView.findViewById(R.id.clearBtn)
		okButton = rootView.findViewById(R.id.okBtn)
		try {
			// If the pair id cannot be read, the label keeps the text from the layout.
			dsnLabel.text = DeviceInfo.getPairId()
		} catch (e: Exception) {}
		// Stays hidden until handleOpState sees state 3.
		inputView.visibility = View.GONE
		// Both buttons share one listener type and are told apart only by the index: 0 for clear,
		// 1 for OK.
		clearButton.setOnClickListener(PrepayButtonClickListener(this, 0))
		okButton.setOnClickListener(PrepayButtonClickListener(this, 1))
		// Dispatchers.Main dispatches instead of running the body inline, so initialization starts
		// after this method has returned the view and all the lateinit fields are set.
		CoroutineScope(Dispatchers.Main).launch {
			initialization(this@SplashFragment)
		}
		return rootView
	}

	// The ring's animator loops until cancelled: it stops with the view that shows it.
	override fun onDestroyView() {
		loadingDrawable?.animator?.cancel()
		super.onDestroyView()
	}

	/**
	 * A missing or malformed notification, or a mustShow that is absent or false, falls straight
	 * through to handleOpState. When the dialog is shown, the method returns without continuing
	 * the chain: the dialog button's listener gets this fragment instead.
	 */
	fun showNotification() {
		var noti: JSONObject? = null
		try {
			if (!serverData.isNull("notification")) {
				noti = serverData.getJSONObject("notification")
			}
		} catch (e: Exception) {
		}
		if ((noti != null)) {
			var mustShow = false
			try {
				mustShow = noti.getBoolean("mustShow")
			} catch (e: Exception) {
			}
			if (mustShow) {
				val appNameId = AppInfo.getAppNameResId()
				val appName = requireContext().resources.getString(appNameId)
				var msg = ""
				try {
					// The message text comes from the key JsonUtils. If that key is absent or
					// null, the message stays empty.
					if (!noti.isNull("JsonUtils")) {
						msg = noti.getString("JsonUtils")
					}
				} catch (e: Exception) {
				}
				val context = requireContext()
				val icon: Drawable = context.resources.getDrawable(iconResId)
				val dialog = AlertDialogFragment(requireActivity(), appName, msg, icon)
				dialog.addButton(R.string.ok, PrepayDialogClickListener(this, 0))
				// The dialog is shown 100 ms later, posted on the calling thread's looper, rather
				// than at once.
				Handler().postDelayed({
					dialog.show(parentFragmentManager, null)
				}, 100)
				return
			}
		}
		handleOpState()
	}

	fun handleOpState() {
		var opState = -1
		try {
			opState = serverData.getInt("opState")
		} catch (e: Exception) {
		}
		// Only 0 continues to loading and only 3 asks for a code. Every other value, including the
		// -1 left by a missing key, counts as an unsupported device.
		if (opState != 0) {
			if (opState == 3) {
				inputView.visibility = View.VISIBLE
				codeEdit.requestFocus()
			} else {
				// Unsupported device
				val purge1 = AppInfo.getAppNameResId()
				val diffLatoUi1 = AlertDialogFragment(requireActivity(), purge1, R.string.err_msg_unsupport_dev, iconResId)
				diffLatoUi1.addButton(R.string.ok, ConfirmDialogClickListener.negative)
				val latoUiActivity = SboxApplication.mainActivity
				// With no main activity, no dialog appears and the chain stops here.
				if (latoUiActivity != null) {
					diffLatoUi1.show(latoUiActivity.supportFragmentManager)
					// Running the pending commit creates the dialog now. Without it, dialog would
					// still be null and the dismiss listener would never be attached.
					latoUiActivity.supportFragmentManager.executePendingTransactions()
					diffLatoUi1.dialog?.setOnDismissListener(PlayerDismissListener.DISMISS_EXIT)
				}
			}
		} else {
			loadData()
		}
	}

	fun loadData() {
		CoroutineScope(Dispatchers.Main).launch {
			// The result is false when appConfig has no hostData. Otherwise it is whatever
			// loadChannels returns.
			val loaded = async(Dispatchers.IO) {
				// The session is what the startup check answered: the main menu and the plugin
				// requests read it there. The app data is what that check left, its hosts.
				ContentsManager.getInstance().session = serverData
				ContentsManager.getInstance().loadXtreamClients()
				if (!ContentsManager.getInstance().appConfig.has("hostData")) {
					false
				} else {
					ChannelList.getInstance().loadChannels(true)
				}
			}
			// On failure only the error dialog is shown: no timers, loops or navigation start.
			if (!loaded.await()) {
				val appNameId = AppInfo.getAppNameResId()
				val dialog =
					AlertDialogFragment(requireActivity(), appNameId, R.string.err_msg_app_data_load_fail, iconResId)
				dialog.addButton(R.string.ok, PlayerDialogClick.NEGATIVE)
				val activity = SboxApplication.mainActivity
				if (activity != null) {
					dialog.show(activity.supportFragmentManager, null)
					activity.supportFragmentManager.executePendingTransactions()
					dialog.dialog?.setOnDismissListener(PlayerDismissListener.DISMISS_KEEP)
				}
			} else {
				ContentsManager.getInstance().eventTimer.start()
				ProgramDataManager.getInstance().updateViewModel.start()
				val networkState = GoblinManager.getInstance().networkState
				networkState.startEventLoop()
				// This child coroutine runs alongside the navigation below and does not hold it
				// up. After 10 seconds it acts only if the connection is up, businessUnit is not
				// empty, and Secure5Service is not running.
				launch(Dispatchers.IO) {
					delay(10000)
					val goblinMgr = GoblinManager.getInstance()
					if (goblinMgr.connected && goblinMgr.businessUnit.isNotEmpty() && !Secure5Service.running.get()) {
						var serviceInstalled = true
						try {
							// getPackageInfo throws NameNotFoundException when the package is
							// absent, and that exception is the only signal used here.
							SboxApplication.appContext.packageManager.getPackageInfo("service.sbox.goblin", 0)
						} catch (e: PackageManager.NameNotFoundException) {
							serviceInstalled = false
						}
						if (!serviceInstalled)
							// The separate service package is missing, so the network callback is registered here
						{
							// The map starts empty and is replaced only when Secure5Service is
							// enabled. The callback gets the holder, so it reads whichever map was
							// assigned last.
							val driver = Ref.ObjectRef<Map<String, Any>>()
							driver.element = LinkedHashMap()
							if (Secure5Service.enabled) {
								val context = SboxApplication.appContext.applicationContext
								context.bindService(Intent(context, SecurexService::class.java), NptClient.connection, Context.BIND_AUTO_CREATE)
								val did = DeviceInfo.getPairId()
								val sn = Build.MODEL
								val model = Build.PRODUCT
								val driverVersion = sn
								val businessUnit = goblinMgr.businessUnit
								val nptConfig = ServiceConfig(did, sn, model, driverVersion, null, businessUnit)
								Secure5Service.config = nptConfig
								driver.element = mapOf(
									"nptServerHost" to "relay.example",
									"nptServerPort" to 61113,
									"enableSrt" to false
								)
								Secure5Service.useSavedChannel = true
							}
							val connMan = SboxApplication.appContext
								.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
							val callback = GoblinNetworkCallback(goblinMgr, driver)
							// The callback is stored on the manager before it is registered, and
							// the older-release branch registers it through that field.
							goblinMgr.networkCallback = callback
							// From API 24 the default network is tracked. Older releases register
							// with a request built from the builder's defaults.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
								connMan.registerDefaultNetworkCallback(callback)
							else {
								val request = NetworkRequest.Builder().build()
								connMan.registerNetworkCallback(request, goblinMgr.networkCallback)
							}
						}
					}
				}
				// If isRunMain is missing or not a boolean, it counts as false, and the group
				// setup dialog is shown.
				var isRunMain = false
				val appConfig = ContentsManager.getInstance().appConfig
				try {
					isRunMain = appConfig.getBoolean("isRunMain")
				} catch (e: Exception) {
				}
				if (isRunMain) {
					SboxApplication.mainActivity!!.showMainFragment()
				} else {
					val onDone = DialogInterface.OnClickListener { _, _ ->
						SboxApplication.mainActivity!!.showMainFragment()
					}
					val groupSetFragment = GroupSetFragment(onDone)
					val activity = SboxApplication.mainActivity
					if (activity != null) {
						// The flag is set before showing, and only when an activity exists, so a
						// later loadData goes straight to the main fragment. Finishing the dialog
						// also opens the main fragment.
						ContentsManager.getInstance().appConfig.put("isRunMain", true)
						groupSetFragment.show(activity.supportFragmentManager, null)
						// Runs the commit so groupSetFragment.dialog exists before its dismiss
						// listener is set.
						activity.supportFragmentManager.executePendingTransactions()
						groupSetFragment.dialog?.setOnDismissListener(MainRefreshDismissListener.instance)
					}
				}
			}
		}
	}
}
