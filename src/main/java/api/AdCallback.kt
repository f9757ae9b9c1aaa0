package api

/**
 * Events of a manager's ads: load results (through [AdController.getInitListeners]) and the show
 * lifecycle of an interstitial or rewarded ad.
 */
interface AdCallback {
    fun onLoaded(type: AdType) {}
    fun onStatus(type: AdType, status: String) {}
    fun onShown(ad: AdContentInfo) {}
    fun onAdFailed(error: AdError) {}
    fun onClicked() {}
    fun onComplete() {}
    fun onClosed() {}
}
