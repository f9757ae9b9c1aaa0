/*
 * Receives the adapter once its initialization settles, whether it succeeded or not.
 */
package com.velvovik.mediation

interface InitializeListener {
    fun onMediationInitialized(wrapper: BaseNetworkAdapter)
}
