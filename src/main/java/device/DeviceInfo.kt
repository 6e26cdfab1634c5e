package device

import android.provider.Settings
import app.sbox.leanback.catchontv.SboxApplication

object DeviceInfo {
    /**
     * The id this device is paired and known to peers by: its Android id.
     */
    @JvmStatic
    fun getPairId(): String =
        Settings.Secure.getString(SboxApplication.appContext.contentResolver, Settings.Secure.ANDROID_ID)
}
