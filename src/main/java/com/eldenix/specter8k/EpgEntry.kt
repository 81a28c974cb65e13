/*
 * Holds one EpgEntry: title, start and end strings, and an archive flag defaulting to false.
 */
package com.eldenix.specter8k

data class EpgEntry(val title: String, val start: String, val end: String, val hasArchive: Boolean = false)
