package app.channels

import app.npt.Secure5Service
import org.json.JSONObject
import device.DeviceInfo

object LocalChannelUpdate {
    fun update(goblinManager: GoblinManager) {
        val serviceState = Secure5Service.getServiceState()
        // Always reset first, so when the service is not ready the map is left empty.
        goblinManager.localChannels = JSONObject()
        if (serviceState.ready) {
            // url and name are read but not used
            val url = serviceState.channel?.opt("url") as? String
            val name = serviceState.channel?.opt("name") as? String
            // A missing hash becomes an empty key, and the address then has an empty middle
            // segment.
            val hash = serviceState.channel?.opt("hash") as? String ?: ""
            val address = "peer://" + DeviceInfo.getPairId() + "/" + hash + "/" + serviceState.peerId
            goblinManager.localChannels.put(hash, address)
        }
    }
}
