/*
 * Holds one download record, with a derived progress percentage.
 */
package com.eldenix.specter8k

data class DownloadItem(
    val key: String,
    val kind: String,
    val id: String,
    val title: String,
    val poster: String,
    val ext: String,
    val url: String,
    val fileName: String,
    val bytes: Long,
    val total: Long,
    val status: String,
    val updatedAt: Long,
    val acc: String = ""
) {
    /**
     * For example, 50 of 200 bytes gives 25. A total of 0 or less gives 0, and the result is
     * clamped to 0–100.
     */
    val percent: Int get() = if (total > 0) ((bytes.coerceAtLeast(0) * 100) / total).coerceIn(0, 100).toInt() else 0
}
