/*
 * Read-only view of the three integer privacy values that adapters receive.
 */
package com.velvovik.mediation

interface PrivacySettings {
    val gdpr: Int
    val ccpa: Int
    val taggedAudience: Int
}
