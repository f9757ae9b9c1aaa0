/*
 * Collects a manager's settings through chained calls that each return the builder. build() then
 * passes the builder itself to AdsControllerImpl, which reads the values through the getters.
 * Calls can come in any order, and a later call overwrites an earlier one.
 */
package com.velvovik.internal.impl

import android.content.Context
import api.AdController
import api.AdType
import api.InitializationListener

/**
 * Entry point of an app: configures and creates the ads manager of one source id.
 */
class ManagerBuilderImpl(val context: Context) {

    private var sourceId = ""

    // Banner, interstitial and rewarded
    private var enabledTypes = 7

    private var initListener: InitializationListener? = null

    var isTestMode = false
        private set

    var frameworkName: String? = null
        private set

    var frameworkVersion: String? = null
        private set

    fun withManagerId(managerId: String): ManagerBuilderImpl {
        sourceId = managerId
        return this
    }

    fun withAdTypes(vararg types: AdType): ManagerBuilderImpl {
        // The type codes are ORed together and replace the default instead of adding to it, so
        // calling this with no types stores 0.
        var flags = 0
        for (type in types) flags = flags or type.code
        enabledTypes = flags
        return this
    }

    fun withInitListener(listener: InitializationListener?): ManagerBuilderImpl {
        initListener = listener
        return this
    }

    fun withTestAdMode(enabled: Boolean): ManagerBuilderImpl {
        isTestMode = enabled
        return this
    }

    fun withFramework(name: String, version: String): ManagerBuilderImpl {
        frameworkName = name
        frameworkVersion = version
        return this
    }

    fun getEnabledTypes(): Int = enabledTypes

    fun getSourceId(): String = sourceId

    fun getInitListener(): InitializationListener? = initListener

    fun build(): AdController = AdsControllerImpl(this)
}
