package api

/**
 * Show lifecycle of an app-open ad.
 */
interface AdListener {
    fun onError(message: String) {}
    fun onAdClicked(ad: AdContentInfo) {}
    fun onAdDismissed() {}
    fun onClosed() {}
}
