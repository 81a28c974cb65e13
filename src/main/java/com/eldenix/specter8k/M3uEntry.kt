/*
 * Holds one parsed playlist item: display name, logo, group and stream URL.
 */
package com.eldenix.specter8k

data class M3uEntry(val name: String, val logo: String, val group: String, val url: String)
