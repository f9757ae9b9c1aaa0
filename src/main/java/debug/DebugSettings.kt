/*
 * Exposes one process-wide settings object and a label that tells test mode from release.
 */
package debug

import api.SdkSettings
import com.velvovik.internal.impl.AdsSettingsImpl
import com.velvovik.internal.services.Services

object DebugSettings {

    val settings: SdkSettings = AdsSettingsImpl()

    fun getTestLabel(): String = if (Services.isTestMode()) "test" else "release"
}
