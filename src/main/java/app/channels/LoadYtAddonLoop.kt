package app.channels

import addons.AddonClient

suspend fun loadYtAddonLoop(addon: AddonClient, key: String) {
    // Applies the key once per call; nothing repeats here.
    addon.applyKey(key)
}
