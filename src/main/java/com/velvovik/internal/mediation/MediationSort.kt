package com.velvovik.internal.mediation

internal object MediationSort {
    /** Higher floor first; on equal floors the lower priority value first. */
    val comparator: (Pair<MediationUnit, Float>, Pair<MediationUnit, Float>) -> Int = { first, second ->
        val byFloor = second.second.compareTo(first.second)
        if (byFloor != 0) byFloor else first.first.priority.compareTo(second.first.priority)
    }
}
