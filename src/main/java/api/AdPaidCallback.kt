package api

/**
 * An [AdListener] that also hears the paid impression.
 */
interface AdPaidCallback : AdListener {
    fun onAdLoadedWithPrice(ad: AdContentInfo) {}
}
