package com.velvovik.mediation

/**
 * A unit that holds or requests an ad at run time.
 */
interface MediationUnit : NetworkUnit
