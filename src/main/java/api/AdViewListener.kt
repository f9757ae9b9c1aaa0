package api

/**
 * Result listener of a [CASBannerView].
 */
interface AdViewListener {
    fun onAdViewLoaded(view: CASBannerView) {}
    fun onAdViewFailed(view: CASBannerView, error: AdError) {}
}
