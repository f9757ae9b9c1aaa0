/*
 * Wraps an error code; its message and toString come from ClassUtils.getErrorMessage.
 */
package api

import com.velvovik.internal.ClassUtils

class AdError(val code: Int) {

    val message: String
        get() = ClassUtils.getErrorMessage(code)

    override fun toString(): String = message
}
