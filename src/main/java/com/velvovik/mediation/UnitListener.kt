/*
 * Receives a network unit together with an integer action code.
 */
package com.velvovik.mediation

interface UnitListener {
    fun onUnitChanged(unit: NetworkUnit, action: Int)
}
