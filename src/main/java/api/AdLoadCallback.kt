/*
 * Load result listener; both methods default to no-ops, so either can be overridden alone.
 */
package api

interface AdLoadCallback {
    fun onAdLoaded() {}
    fun onAdFailedToLoad(error: AdError) {}
}
