/*
 * Hands off to the GoblinManager singleton's sendExit and does nothing else.
 */
package app.channels

suspend fun checkAtStartupLoop() {
    GoblinManager.getInstance().sendExit()
}
