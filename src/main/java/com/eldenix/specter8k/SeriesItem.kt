package com.eldenix.specter8k

/** One series of get_series; catId defaults to empty, like VodItem's. */
data class SeriesItem(val id: String, val name: String, val cover: String, val rating: String, val catId: String = "")
