package app.channels

import addons.AddonClient

suspend fun loadYtAddonOnceLoop(addon: AddonClient, key: String) {
    // Applies the key once; the body is the same as loadYtAddonLoop.
    addon.applyKey(key)
}
