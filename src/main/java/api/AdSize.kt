/*
 * Banner size in dp; data-class equality lets any 320x50 size match BANNER, and toString prints it
 * as 320x50.
 */
package api

/**
 * Banner size in dp.
 */
data class AdSize(val width: Int, val height: Int) {

    override fun toString(): String = "${width}x$height"

    companion object {
        @JvmField
        val BANNER = AdSize(320, 50)

        @JvmField
        val LEADERBOARD = AdSize(728, 90)

        @JvmField
        val MEDIUM_RECTANGLE = AdSize(300, 250)
    }
}
