package app.channels

import addons.Addon

suspend fun loadYtAddonOnceLoop(addon: Addon, key: String) {
    // Applies the key once; the body is the same as loadYtAddonLoop.
    addon.applyKey(key)
}
