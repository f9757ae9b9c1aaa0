/*
 * A fun interface, so a Kotlin lambda can serve as this listener.
 */
package api

fun interface InitializationListener {
    fun onInitialized(status: InitializationStatus)
}
