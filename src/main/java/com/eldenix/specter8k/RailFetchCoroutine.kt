package com.eldenix.specter8k

// Loads one category's rail for the rails screen.
internal suspend fun railFetchCoroutine(
    isVod: Boolean,
    host: String,
    user: String,
    pass: String,
    cat: Category,
    forceRails: Boolean
): RailsComposeActivity.Rail? {
    // VOD items take the stream icon as image and series take the cover, while both keep id, name
    // and rating.
    val items = if (isVod) {
        ContentApi.vodStreams(host, user, pass, cat.id, forceRails).map { RailsComposeActivity.RailItem(it.id, it.name, it.icon, it.rating) }
    } else {
        ContentApi.seriesList(host, user, pass, cat.id, forceRails).map { RailsComposeActivity.RailItem(it.id, it.name, it.cover, it.rating) }
    }
    
    // Empty categories produce no rail; otherwise keep at most 10 items
    return if (items.isEmpty()) null else RailsComposeActivity.Rail(cat.name, cat.id, items.take(10))
}
