package com.velvovik.internal.mediation

import com.velvovik.mediation.FullscreenAdapter
import com.velvovik.sdk.base.Dispatcher
import com.velvovik.sdk.base.Task

/**
 * Loads one agent and fails it with status 40 when it has not answered in time.
 */
internal class WinnerLoadTask {
    private var agent: FullscreenAdapter? = null
    private var timeout: Task? = null

    val isActive: Boolean
        get() = agent != null

    fun startLoad(agent: FullscreenAdapter) {
        cancel()
        this.agent = agent
        // Armed before the load, which may answer before it returns.
        timeout = Dispatcher.schedule(TIMEOUT_MS, Runnable { onTimeout() })
        // An agent that is still loading is only timed.
        if (agent.statusCode != 2) agent.requestLoad()
    }

    fun cancel() {
        timeout?.cancel()
        timeout = null
        agent = null
    }

    private fun onTimeout() {
        val agent = agent ?: return
        timeout = null
        this.agent = null
        if (agent.statusCode != 2) return
        agent.statusCode = 40
        agent.error = "Timeout"
        agent.listener?.onWinnerLoadFailed(agent)
    }

    private companion object {
        const val TIMEOUT_MS = 30000
    }
}
