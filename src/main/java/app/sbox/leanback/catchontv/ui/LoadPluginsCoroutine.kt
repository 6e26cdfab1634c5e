/*
 * Calls loadChannels on each plugin in list order on the caller's thread, then always returns
 * true.
 */
package app.sbox.leanback.catchontv.ui

import q2.Plugin

class LoadPluginsCoroutine(
    private val plugins: ArrayList<Plugin>,
) {
    fun run(): Boolean {
        for (i in 0 until plugins.size) {
            val plugin = plugins[i]
            plugin.loadChannels()
        }

        return true
    }
}
