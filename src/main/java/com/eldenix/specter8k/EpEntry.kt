package com.eldenix.specter8k

/** Модель серии: номер, сезон, подпись, название, обложка, длительность. */
data class EpEntry(
    val number: Int,
    val season: Int,
    val label: String,
    val title: String,
    val image: String,
    val duration: String = ""
)
