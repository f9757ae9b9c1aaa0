package com.velvovik.mediation

import com.velvovik.internal.mediation.AdRequestListener

interface NetworkUnit {
    val networkInfo: NetworkInfo

    /** 0 ready, 1 idle, 2 loading, 30..39 failed, 40 load timeout, 41 failed with a penalty delay. */
    var statusCode: Int

    fun setManager(manager: AdRequestListener?)
}
