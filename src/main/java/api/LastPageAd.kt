package api

/**
 * The app's own creative, shown when no network has an ad.
 */
class LastPageAd(
    val headline: String,
    val adText: String,
    val destinationUrl: String,
    val imageUrl: String?,
    val iconUrl: String?
)
