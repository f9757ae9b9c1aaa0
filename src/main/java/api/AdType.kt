package api

/**
 * Ad format. [code] is its bit in the enabled-types mask.
 */
enum class AdType(val code: Int) {
    Banner(1),
    Interstitial(2),
    Rewarded(4),
    AppOpen(64)
}
