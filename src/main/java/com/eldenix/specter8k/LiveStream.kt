package com.eldenix.specter8k

// ---- Data model for a live channel ----
// `epgId` is the provider's EPG channel id. `catId` is the category this
// channel belongs to; "" when none is set.
data class LiveStream(
    val id: String,
    val name: String,
    val icon: String,
    val epgId: String,
    val archive: Boolean = false,
    val archiveDays: Int = 0,
    val catId: String = ""
)
