package device

import androidx.preference.PreferenceManager
import app.sbox.leanback.catchontv.SboxApplication
import java.util.UUID

object DeviceInfo {
    /**
     * The id this device is paired and known to peers by: made once, of 12 hex digits, and kept in
     * the default preferences.
     */
    @JvmStatic
    @Synchronized
    fun getPairId(): String {
        val prefs = PreferenceManager.getDefaultSharedPreferences(SboxApplication.appContext)
        // Synchronized so two first calls cannot store two different ids; apply() writes later,
        // but the value reaches the in-memory preferences at once.
        return prefs.getString("pair_id", null) ?: UUID.randomUUID().toString().replace("-", "").take(12).uppercase()
            .also { prefs.edit().putString("pair_id", it).apply() }
    }
}
