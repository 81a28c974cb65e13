/*
 * Holds five strings plus a catId that defaults to empty.
 */
package com.eldenix.specter8k

data class VodItem(val id: String, val name: String, val icon: String, val rating: String, val ext: String, val catId: String = "")
