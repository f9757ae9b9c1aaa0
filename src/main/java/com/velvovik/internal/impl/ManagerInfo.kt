package com.velvovik.internal.impl

/**
 * A manager known only by its id, for reading its cached config.
 */
internal class ManagerInfo(val managerId: String)
