package com.eldenix.specter8k

/** A saved panel login. */
data class Account(val user: String, val pass: String, val expiry: String)
