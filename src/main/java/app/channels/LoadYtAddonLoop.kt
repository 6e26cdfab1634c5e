package app.channels

import addons.Addon

suspend fun loadYtAddonLoop(addon: Addon, key: String) {
    // Applies the key once per call; nothing repeats here.
    addon.applyKey(key)
}
