/*
 * Loads the rows for the rails screen: a cached pair of special and category rows for this profile
 * scope and mode is shown at once, otherwise the work moves to the IO dispatcher. Categories are
 * fetched first, then up to 14 category rows in parallel batches of three, with each batch's
 * accumulated result pushed to Compose state on the main thread. The special rows (new arrivals,
 * top rated) are built last from the full item list, and both sets are cached together. Any
 * exception sets failed, and loading is cleared in every case.
 */
package com.eldenix.specter8k

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

/**
 * Estado raíz + carga de filas de categoría y especiales (red / caché).
 * Efecto de [RailsComposeActivity.RailsRoot].
 */
internal suspend fun kotlinx.coroutines.CoroutineScope.railsRootEffect(
    ctx: Context,
    mode: String,
    specials: androidx.compose.runtime.MutableState<List<RailsComposeActivity.Rail>>,
    catRails: androidx.compose.runtime.MutableState<List<RailsComposeActivity.Rail>>,
    loading: androidx.compose.runtime.MutableState<Boolean>,
    isVod: Boolean,
    failed: androidx.compose.runtime.MutableState<Boolean>,
) {
    StepLog.mark(ctx, "rails:root")
    StepLog.armWatchdog(ctx, "rails")
    val profKey = RailsComposeActivity.RailsCache.scopeKey(ctx)

    // La bandera se consume: solo la siguiente carga ignora la caché
    val forceNext = ContentApi.forceNextRails
    // Cleared before the lookup, so only this load skips the cache. The same value is passed to
    // every network call below.
    if (forceNext) ContentApi.forceNextRails = false
    val cached = if (forceNext) null else RailsComposeActivity.RailsCache.get(profKey, mode)
    if (cached != null) {
        specials.value = cached.first
        catRails.value = cached.second
        loading.value = false
        StepLog.mark(ctx, "rails:cache:hit")
        return
    }
    val res = withContext(Dispatchers.IO) {
        runCatching {
            val cfg = AppStore.loadConfig(ctx); val host = cfg.primaryHost
            val u = AppStore.username(ctx) ?: ""; val p = AppStore.password(ctx) ?: ""
            // 1) categorías (forceNext las pide a la red)
            val cats = if (isVod) ContentApi.vodCategories(host, u, p, forceNext)
                       else ContentApi.seriesCategories(host, u, p, forceNext)
            // 2) rellenar hasta 14 categorías, en lotes paralelos de 3,
            //    publicando lo acumulado tras cada lote.
            val acc: MutableList<RailsComposeActivity.Rail> = mutableListOf()
            // With 20 categories, 14 are kept and split into batches of 3, 3, 3, 3 and 2, giving
            // five rounds of updates.
            for (chunk in cats.take(14).chunked(3)) {
                val batch = chunk.map { cat ->
                    async {
                        railFetchCoroutine(isVod, host, u, p, cat, forceNext)
                    }
                }.awaitAll().filterNotNull()
                acc.addAll(batch)
                // A copy is published, so the main thread never sees acc while later batches keep
                // adding to it.
                val snap = acc.toList()
                withContext(Dispatchers.Main) {
                    railsUpdateCoroutine(snap, catRails, loading)
                }
            }
            // 3) novedades + mejor valorados.
            // En modo ligero solo se cargan categorías.
            val allPop = when {
                // An empty list here leaves special empty, so no special rows are shown.
                DeviceProfile.isLight(ctx) ->
                    emptyList<RailsComposeActivity.RailItem>()
                isVod -> ContentApi.vodStreams(host, u, p, null, forceNext)
                    .map { RailsComposeActivity.RailItem(it.id, it.name, it.icon, it.rating) }
                else -> ContentApi.seriesList(host, u, p, null, forceNext)
                    .map { RailsComposeActivity.RailItem(it.id, it.name, it.cover, it.rating) }
            }
            val special = ArrayList<RailsComposeActivity.Rail>()
            if (allPop.isNotEmpty()) {
                val newItems = allPop.take(12)
                special.add(RailsComposeActivity.Rail(
                    ctx.getString(R.string.rails_new_arrivals),
                    null,
                    newItems))
                // A rating that does not parse counts as 0 and is dropped, so "7.5" stays but ""
                // is excluded.
                val rated = allPop.filter { (it.rating.toFloatOrNull()?:0f) > 0f }
                    .sortedWith(RailRatingDescComparator()).take(12)
                if (rated.isNotEmpty()) special.add(RailsComposeActivity.Rail(
                    ctx.getString(R.string.rails_top_rated),
                    null,
                    rated))
            }
            withContext(Dispatchers.Main) { specialsUpdateCoroutine(special, specials) }
            // Reached only if nothing above threw, so a partial load is never cached.
            RailsComposeActivity.RailsCache.put(profKey, mode, special, acc.toList())
            special.size
        }
    }

    // Rows published by earlier batches stay on screen alongside the failure flag.
    if (res.exceptionOrNull() != null) failed.value = true
    loading.value = false
}
