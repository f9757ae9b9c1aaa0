package api

/**
 * [error] is null on success.
 */
class InitializationStatus(
    val error: String?,
    val manager: AdController,
    val countryCode: String?,
    val isLimitedAdTracking: Boolean
)
