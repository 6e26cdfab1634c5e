/*
 * Builds the guide's home screen: a main menu list made from the session's "main" JSON array,
 * search and settings entries, a logo, an optional QR code, a device id label and an expiry
 * notice, with a RowBrowseFragment for the chosen entry placed in the content area. onCreateView
 * wires the views, fills the list through populateMenuList and opens entry 0 through
 * showRowBrowse. onKey moves D-pad focus between the list, search, settings and the browse
 * content, and RIGHT collapses the menu through hideMainMenu. isMainShown and the shared
 * animatorSet keep hideMainMenu and showMainMenu from stacking animations, and three LEFT key-ups
 * toggle ContentsManager's isLoaded flag and rebuild the list.
 */
package app.livetv.guide

import addons.AddonClient
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.channels.ContentsManager
import app.sbox.leanback.catchontv.R
import app.sbox.leanback.catchontv.SboxApplication
import app.sbox.leanback.catchontv.ui.RowBrowseFragment
import app.sbox.leanback.catchontv.widget.MainMenuItemView
import appinfo.AppInfo
import com.synedor.leanback.utils.SboxNative
import guide.MainMenuListAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import profile.ProfileFlags
import util.dpToPx
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Objects

  /**
   * Implements View.OnKeyListener so that one onKey method handles keys for mainList, searchView
   * and settingsView, telling them apart by the view argument.
   */
  class MainFragment : Fragment, View.OnKeyListener {
    lateinit var mMainBgView: View
    lateinit var mTopLay: View
    lateinit var mBottomLay: View
    lateinit var mLogoImg: ImageView
    lateinit var mQrcodeView: View
    lateinit var qrCodeImg: ImageView
    lateinit var qrCodeMsg: TextView
    lateinit var mOperatorNotiLbl: TextView
    lateinit var mExpiryNotiLbl: TextView
    lateinit var mArrowUpImg: ImageView
    lateinit var mArrowDownImg: ImageView
    lateinit var searchView: MainMenuItemView
    lateinit var settingsView: MainMenuItemView
    lateinit var mMainMenuLay: LinearLayout
    lateinit var mainList: ListView

    /**
     * True while the menu is expanded; hideMainMenu and showMainMenu check and flip it before
     * animating, so a repeated call in the same state does nothing.
     */
    var isMainShown = true
    /**
     * Holds the running collapse or expand animation; each new one calls end() on it first, so the
     * previous animation jumps to its final state and its end listener runs before the next one
     * starts.
     */
    var animatorSet: AnimatorSet = AnimatorSet()
    /**
     * Gets one "l" per LEFT key-up, and UP, DOWN or RIGHT key-ups clear it; for example LEFT,
     * LEFT, DOWN, LEFT leaves "l", so no toggle.
     */
    var keySequence = ""
    /**
     * Replaced on every showRowBrowse call; onKey dereferences it with !!, so showRowBrowse must
     * have run, as onCreateView does, before RIGHT is handled.
     */
    var rowBrowseFragment: RowBrowseFragment? = null

     /**
      * Keeps the entries of the session's "main" array that pass the adult filter, wraps them as
      * {"list": entries, "index": 0} and installs a new MainMenuListAdapter, so every call resets
      * the stored index to the first entry.
      */
     fun populateMenuList() {
          val menuConfig = JSONObject()
          val menuItems = JSONArray()
          val fullList = ContentsManager.getInstance().session.getJSONArray("main")
          for (i in 0 until fullList.length()) {
            val menuItem = fullList.getJSONObject(i)
            var isAdultMenu = false
            // An entry whose "isAdult" is missing or not readable as a boolean throws here and
            // counts as not adult, so it is kept.
            try {
              isAdultMenu = menuItem.getBoolean("isAdult")
            } catch (e: java.lang.Exception) {
            }

            // adult menus are listed only while the hidden toggle is on
            if (!isAdultMenu || ContentsManager.getInstance().isLoaded)
              menuItems.put(menuItem)
          }

          menuConfig.put("list", menuItems)
          menuConfig.put("index", 0)

          if (!menuConfig.has("list")) return
          val mainMenuListAdapter = MainMenuListAdapter(SboxApplication.appContext, menuConfig)
          this.mainList.adapter = (mainMenuListAdapter)
    }

    constructor() {
    }

    /**
     * The order matters: the adapter must be installed by populateMenuList before the selection
     * listener and showRowBrowse cast mainList.adapter to MainMenuListAdapter.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
      val rootView: View = inflater.inflate(R.layout.main_fragment, container, false)
      this.isMainShown = true
      this.mMainBgView = rootView.findViewById(R.id.mainBgImg)
      this.mTopLay = rootView.findViewById(R.id.mainTopLay)
      this.mBottomLay = rootView.findViewById(R.id.mainBottomLay)
      this.mLogoImg = rootView.findViewById(R.id.mainLogoImg)
      val appName = "catchontv"
      try {
        AppInfo.logoIds.containsKey(appName)
    } catch (e: java.lang.Exception) {
    }
      // The !! throws if AppInfo.logoIds has no entry for appName, so the view cannot be created
      // without a logo id for it.
      val rid = AppInfo.logoIds[appName]!!
      this.mLogoImg.setImageResource(rid)
      this.mArrowUpImg = rootView.findViewById(R.id.arrrowUpImg)
      this.mArrowDownImg = rootView.findViewById(R.id.arrrowDownImg)
      this.mQrcodeView = rootView.findViewById(R.id.qrCodeView)
      this.qrCodeImg = rootView.findViewById(R.id.qrCodeImg)
      this.qrCodeMsg = rootView.findViewById(R.id.qrCodeMsg)
      // The QR view starts hidden even when a URL exists; showMainMenu is what makes it visible
      // again for a non-empty URL.
      this.mQrcodeView.visibility = View.INVISIBLE
      // A missing "homeInfo" object or "qrCodeUrl" key throws and is caught below, leaving the QR
      // view hidden.
      try {
        val qrCodeUrl = ContentsManager.getInstance().appConfig.getJSONObject("homeInfo").getString("qrCodeUrl")
        if (qrCodeUrl.isEmpty()) {
          this.mQrcodeView.visibility = View.INVISIBLE
        } else {
          // updateQrcode runs in a coroutine on Dispatchers.IO, receiving that coroutine's scope
          // and the URL.
          CoroutineScope(Dispatchers.IO).launch {
            updateQrcode(this, qrCodeUrl)
          }
        }
      } catch (e: java.lang.Exception) {
      }
      this.mOperatorNotiLbl = rootView.findViewById(R.id.operatorNotiLbl)
      // The device id is parsed as HTML before display, so markup in it is rendered rather than
      // shown as text.
      this.mOperatorNotiLbl.setText(Html.fromHtml(ContentsManager.getInstance().deviceId))
      this.mExpiryNotiLbl = rootView.findViewById(R.id.expiryNotiLbl)
      this.searchView = rootView.findViewById(R.id.mainSearchView)
      this.settingsView = rootView.findViewById(R.id.mainSettingsView)
      this.mMainMenuLay = rootView.findViewById(R.id.mainMenuLay)
      this.searchView.titleLbl.setText(R.string.search)
      this.searchView.iconImg.setImageResource(R.drawable.ic_baseline_search_w)
      this.searchView.setChangedFocus(false)
      this.settingsView.titleLbl.setText(R.string.settings)
      this.settingsView.iconImg.setImageResource(R.drawable.ic_baseline_settings_w)
      this.settingsView.setChangedFocus(false)
      this.mainList = rootView.findViewById(R.id.mainMenuList)
      this.mainList.setItemsCanFocus(true)
      this.mainList.setOnKeyListener(this)
      this.searchView.setOnKeyListener(this)
      this.settingsView.setOnKeyListener(this)
      // The second argument tells the three sources apart: 0 for search, 1 for settings, 2 for the
      // list.
      this.searchView.setOnFocusChangeListener(SearchFocusChangeListener(this, 0))
      this.settingsView.setOnFocusChangeListener(SearchFocusChangeListener(this, 1))
      this.mLogoImg.visibility = View.VISIBLE
      this.searchView.setOnClickListener(HomeClickListener.instance)
      this.settingsView.setOnClickListener(PlayerClickListener(this))
      this.populateMenuList()
      this.mainList.setOnFocusChangeListener(SearchFocusChangeListener(this, 2))
      this.mainList.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
          // Refreshes the rows and sets the arrows: position 0 shows only the down arrow, the last
          // position only the up arrow, any other both; with a single item position 0 matches
          // first, so only the down arrow shows.
          override fun onItemSelected(parent: AdapterView<*>?, view: View?, positionItem: Int, id: Long) {
            try {
              val mainMenuListAdapter: MainMenuListAdapter = mainList.adapter as MainMenuListAdapter
              mainMenuListAdapter.notifyDataSetChanged()
              if (positionItem == 0) {
                mArrowUpImg.visibility = View.INVISIBLE
                mArrowDownImg.visibility = View.VISIBLE
              } else if (positionItem == mainMenuListAdapter.getCount() - 1) {
                mArrowDownImg.visibility = View.INVISIBLE
                mArrowUpImg.visibility = View.VISIBLE
              } else {
                mArrowUpImg.visibility = View.VISIBLE
                mArrowDownImg.visibility = View.VISIBLE
              }
            } catch (e: java.lang.Exception) {
            }
          }

          override fun onNothingSelected(parent: AdapterView<*>?) {
            try {
              (mainList.adapter as MainMenuListAdapter).notifyDataSetChanged()
            } catch (e: Exception) {
            }
          }

        })
      this.mainList.setOnItemClickListener(ListItemClickListener(this))
      // Focus goes to the list, then the first entry's content is loaded on the right.
      this.mainList.requestFocus()
      this.showRowBrowse(Companion.DEFAULT_POSITION, true)
      this.updateExpiryNotice()
      return rootView
    }

      /**
       * Returning true consumes the key; returning false lets the default focus search handle it.
       * The event must be non-null because of the !!.
       */
      override fun onKey(view: View?, keyCode: Int, event: KeyEvent?): Boolean {
      if (event!!.action == KeyEvent.ACTION_DOWN) {
        when (keyCode) {
            // UP on settings is consumed on key-down and moved to the list on key-up. For the
            // rest, a cached "true" switch-profile flag returns false for every view; otherwise
            // search consumes UP and the list does not.
            KeyEvent.KEYCODE_DPAD_UP -> {
              if (view == settingsView) return true
              // The native flag is fetched once and kept in ProfileFlags.switchCache for later
              // presses.
              if (ProfileFlags.switchCache == null) {
                val request = JSONObject()
                try {
                  request.put("function", "system.isUseSwitchProfile")
                  ProfileFlags.switchCache = SboxNative.getInstance().sboxJniCall(request.toString())
                } catch (e: JSONException) {
                }
              }
              val isSwitchProfile = ProfileFlags.switchCache
              return if (isSwitchProfile == "true") false else if (view == searchView) true else false
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
              if (view == mainList) {
                // DOWN on the last row moves focus to settings explicitly; with 5 items that is
                // when selectedItemPosition is 4.
                if (mainList.selectedItemPosition == (mainList.count - 1)) {
                  this.settingsView.requestFocus()
                  return true
                }
              }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
              // RIGHT on key-down is always consumed: with content it collapses the menu and
              // focuses the current child fragment's grid, without content it does nothing else.
              if (this.rowBrowseFragment!!.hasContent()) {
                this.hideMainMenu()
                val browseFragment = this.rowBrowseFragment!!
                try {
                  val currentFragment = browseFragment.currentFragment
                  if (currentFragment is RowBrowseFragment.ContentRowsFragment) {
                    currentFragment.verticalGridView.requestFocus()
                    return true
                  } else if (currentFragment is RowBrowseFragment.ContentGridFragment) {
                    currentFragment.gridViewHolder!!.gridView.requestFocus()
                    return true
                  } else {
                    return true
                  }
                } catch (e: java.lang.Exception) {
                }
                return true
              } else return true
            }
          }
      } else if (event.action == KeyEvent.ACTION_UP) {
        when (keyCode) {
          KeyEvent.KEYCODE_DPAD_DOWN -> {
            keySequence = ""
            if (view == settingsView) return true
          }
          KeyEvent.KEYCODE_DPAD_UP -> {
            keySequence = ""
            if (view == settingsView) {
              mainList.requestFocus()
              return true
            }
          }
          KeyEvent.KEYCODE_DPAD_LEFT -> {
            // three LEFT presses toggle the adult menu entries
            keySequence += "l"
            // Flipping isLoaded changes which entries populateMenuList keeps; the list is rebuilt
            // with index 0, refocused and the first entry's content reloaded.
            if (keySequence == "lll") {
              keySequence = ""
              ContentsManager.getInstance().isLoaded = !ContentsManager.getInstance().isLoaded
              populateMenuList()
              mainList.requestFocus()
              showRowBrowse(Companion.DEFAULT_POSITION, true)
            }
          }
          KeyEvent.KEYCODE_DPAD_RIGHT -> {
            keySequence = ""
            // RIGHT key-up is consumed when the browse fragment has nothing to show.
            if (!this.rowBrowseFragment!!.hasContent()) return true
          }
        }
      }
      return false
    }

      /**
       * Stores pos as the adapter's "index", refreshes the rows, takes the selected entry's
       * config, copies it and replaces the content area with a new RowBrowseFragment built from
       * the copy.
       */
      fun showRowBrowse(pos: Int, resetIndex: Boolean) {
      if (!resetIndex) {
        try {
          val mainMenuListAdapter: MainMenuListAdapter = mainList.adapter as MainMenuListAdapter
          mainMenuListAdapter.menuConfig.getInt("index")
        } catch (e: java.lang.Exception) {
        }
      }

      var adapter = Objects.requireNonNull(mainList.adapter,
          "null cannot be cast to non-null type app.sbox.leanback.catchontv.model.MainMenuListAdapter") as MainMenuListAdapter
      adapter.menuConfig.put("index", pos)
      adapter = Objects.requireNonNull(mainList.adapter,
          "null cannot be cast to non-null type app.sbox.leanback.catchontv.model.MainMenuListAdapter") as MainMenuListAdapter
      adapter.notifyDataSetChanged()
      var config: JSONObject = JSONObject()
      try {
        // The list's current selection wins over pos: with pos 0 but row 3 selected, row 3's
        // config is used. getItem(pos) is used only when nothing is selected or the cast fails.
        config = (mainList.selectedItem ?: throw NullPointerException("null cannot be cast to non-null type org.json.JSONObject")) as JSONObject
      } catch (e: java.lang.Exception) {
        config = (Objects.requireNonNull(mainList.adapter,
            "null cannot be cast to non-null type app.sbox.leanback.catchontv.model.MainMenuListAdapter") as MainMenuListAdapter).getItem(
            pos) as JSONObject
      }

      // The copy goes through JSON text, so the new fragment gets its own object rather than the
      // adapter's entry.
      val newConfig = JSONObject(config.toString())
      try {
        // Puts the original AddonClient object back on the copy; if "addon" is missing or is not
        // an AddonClient, the exception is swallowed and the copy keeps only its parsed JSON.
        newConfig.put("addon", config.get("addon") as AddonClient)
      } catch (e: java.lang.Exception) {
      }

      rowBrowseFragment = RowBrowseFragment(newConfig)
      // Needs SboxApplication.mainActivity set; the !! throws otherwise.
      val activity = SboxApplication.mainActivity!!
      val fm = activity.supportFragmentManager
      val beginTransaction = fm.beginTransaction()
      beginTransaction.replace(R.id.mainViewLay, rowBrowseFragment!!)
      beginTransaction.commit()
    }

      /**
       * Treats lastSyncTime as an expiry time in epoch milliseconds; 0 hides the notice, and it
       * shows only when expiry is at most seven days from now or already past.
       */
      fun updateExpiryNotice() {
      val expiryDate = ContentsManager.getInstance().lastSyncTime
      if (expiryDate != 0L) {
        val cal = Calendar.getInstance()
        cal.time = Date()
        // Field 5 is Calendar.DATE, so this moves the calendar seven days ahead; with expiry three
        // days ahead, cal.time.time is larger and the notice is shown.
        cal.add(5, 7)
        if (cal.time.time < expiryDate) {
          // Visibility 8 is View.GONE and 0 is View.VISIBLE.
          this.mExpiryNotiLbl.visibility = 8
        } else {
          this.mExpiryNotiLbl.visibility = 0
          val expiryDateFormat = SimpleDateFormat("MMM dd, yyyy HH:mm")
          val expiryDateStr =
            "<font color=\"#ff0000\">" + expiryDateFormat.format(expiryDate) + "</font>"
          val sp = "<font color=\"#FFAB00\">" + ProfileFlags.switchProfileFlag() + "</font>"
          var l = SboxApplication.appContext.getString(R.string.msg_expiry_date_noti)
          // The string resource takes two %s arguments: the red expiry date and the amber
          // switch-profile text.
          l = String.format(l, expiryDateStr, sp)
          this.mExpiryNotiLbl.text =Html.fromHtml(l)
        }
      } else {
        this.mExpiryNotiLbl.visibility = 8
      }
    }
      /**
       * Collapses the menu by animating 1 to 0 over 300 ms; at the end it hides the top and bottom
       * bars, background, QR code and labels and pins the menu width to 54.5 dp.
       */
      fun hideMainMenu() {
      if (isMainShown) {
        isMainShown = false
        animatorSet.end()
        val animator = ValueAnimator.ofFloat(1.0f, 0.0f).setDuration(300L)
        val minWidth = dpToPx(54.5f, SboxApplication.appContext)
        // MenuAnimationListener gets the fragment, the minimum width in pixels, 500 minus that
        // width, and 0 for the collapsing direction.
        animator.addUpdateListener(MenuAnimationListener(this, minWidth, 500.0f - minWidth, 0))
        animator.addListener(object: AnimatorListenerAdapter() {
          override fun onAnimationEnd(animation: Animator) {
            mTopLay.visibility = View.INVISIBLE
            mBottomLay.visibility = View.INVISIBLE
            mMainBgView.alpha = 0.0f
            mMainBgView.visibility = View.INVISIBLE
            mQrcodeView.alpha = 0.0f
            mQrcodeView.visibility = View.INVISIBLE
            mOperatorNotiLbl.visibility = View.GONE
            mExpiryNotiLbl.visibility = View.GONE
            mMainMenuLay.layoutParams.width = dpToPx(54.5f,
                SboxApplication.appContext).toInt()
            mMainMenuLay.requestLayout()
          }

          // Both bars are made visible at the start so they stay on screen during the collapse,
          // until the end listener hides them.
          override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
            mTopLay.visibility = View.VISIBLE
            mBottomLay.visibility = View.VISIBLE
          }

        })
        this.animatorSet = AnimatorSet()
        this.animatorSet.setInterpolator(AccelerateInterpolator())
        this.animatorSet.play(animator)
        this.animatorSet.start()
      }

    }

      /**
       * Expands the menu: it shows the background, the QR code for a non-empty URL and the
       * operator label, refreshes the expiry notice, then animates 0 to 1 over 400 ms with
       * direction 1 and finally sets the menu to the full screen width.
       */
      fun showMainMenu() {
      if (!isMainShown) {
        isMainShown = true
        animatorSet.end()
        mMainBgView.visibility = View.VISIBLE

        try {
          // A missing key throws and is caught, so the QR view stays hidden.
          val qrCodeUrl = ContentsManager.getInstance().appConfig.getJSONObject("homeInfo").getString("qrCodeUrl")
          if (!qrCodeUrl.isEmpty()) {
            mQrcodeView.visibility = View.VISIBLE
          }
        } catch (e: java.lang.Exception) {
        }

        mOperatorNotiLbl.visibility = View.VISIBLE
        // This can hide the expiry label again when expiry is not within seven days.
        updateExpiryNotice()

        val animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(400L)
        val minWidth = dpToPx(54.5f, SboxApplication.appContext)
        animator.addUpdateListener(MenuAnimationListener(this, minWidth, 500.0f - minWidth, 1))
        animator.addListener(object: AnimatorListenerAdapter() {
          // These views start fully transparent when the expand animation begins.
          override fun onAnimationStart(animation: Animator, isReverse: Boolean) {
            mTopLay.visibility = View.VISIBLE
            mBottomLay.visibility = View.VISIBLE
            mMainBgView.alpha = 0.0f
            mQrcodeView.alpha = 0.0f
            mOperatorNotiLbl.alpha = 0.0f
            mExpiryNotiLbl.alpha = 0.0f
          }

          override fun onAnimationEnd(animation: Animator) {
            mMainMenuLay.layoutParams.width = SboxApplication.appContext.getResources().getDisplayMetrics().widthPixels
            mMainMenuLay.requestLayout()
            mTopLay.visibility = View.VISIBLE
            mBottomLay.visibility = View.VISIBLE
          }
        })
        animatorSet = AnimatorSet()
        animatorSet.setInterpolator(AccelerateInterpolator())
        animatorSet.play(animator)
        animatorSet.start()
      }

    }

    companion object {
      /**
       * Index of the menu entry opened when the view is created and after the adult toggle.
       */
      const val DEFAULT_POSITION: Int = 0
    }
}
