package com.velvovik

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InitializationTest {

    @Test
    fun testModeWithoutDotCompletesWithoutRequest() {
        metaData("testMediationData" to """{"countryCode":"DE","consentPlatform":0}""")
        val (_, status) = buildManager(startActivity(), "demo", testMode = true)
        assertNull(status.error)
        assertEquals("DE", status.countryCode)
    }
}
