package appinfo

import app.sbox.leanback.catchontv.R

/** The app's branding: its name, its icon, and its home-screen logo keyed by the app name. */
object AppInfo {
    /**
     * Any name other than catchontv has no entry, so a lookup gives null.
     */
    @JvmField
    val logoIds: Map<String, Int> = mapOf("catchontv" to R.drawable.app_logo)

    @JvmStatic
    fun getAppNameResId() = R.string.app_name

    @JvmStatic
    fun getAppIconResId() = R.drawable.app_icon
}
