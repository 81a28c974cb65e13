package com.eldenix.specter8k

/** Запись локальной истории просмотра: процент считается через `(position, duration)`.
 *  `key` — стабильный ключ для дедупликации.
 *
 *  `au` / `ah` держат дополнительную идентичность записи; по умолчанию пусто. */
data class ProgressEntry(
    val key: String, val mode: String, val id: String, val name: String, val image: String, val ext: String,
    val positionMs: Int, val durationMs: Int, val updatedAt: Long,
    val au: String = "",
    val ah: String = "",
) {
    val percent: Int get() = if (durationMs > 0) (positionMs * 100 / durationMs).coerceIn(0, 100) else 0
}
