/*
 * Outcome of a login check; every field except ok defaults to empty, zero or false.
 */
package com.eldenix.specter8k

data class AuthResult(
    val ok: Boolean,
    val expiryUnix: Long = 0L,
    val status: String = "",
    val message: String = "",
    val maxConnections: String = "",
    val activeCons: String = "",
    val createdAtUnix: Long = 0L,
    val isTrial: Boolean = false
)
