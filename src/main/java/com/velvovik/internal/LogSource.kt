package com.velvovik.internal

/**
 * A component that prefixes its log lines with [name].
 */
internal interface LogSource {
    val name: String
}
