package api

/**
 * The ad that was shown.
 */
interface AdContentInfo {
    fun getAdType(): AdType
    fun getNetwork(): String
    fun getIdentifier(): String
    fun getCreativeIdentifier(): String?
    fun getPriceAccuracy(): Int

    /** Price per thousand impressions. */
    fun getCpm(): Double
}
