package com.eldenix.specter8k

/**
 * Числовое сравнение частей версии; недостающие или нечисловые части считаются 0.
 */
fun specterVersionNewer(remote: String, mine: String): Boolean {
    val r = remote.split(*charArrayOf()); val m = mine.split(*charArrayOf())
    for (i in 0 until maxOf(r.size, m.size)) {
        val rv = r.getOrNull(i)?.toIntOrNull() ?: 0
        val mv = m.getOrNull(i)?.toIntOrNull() ?: 0
        if (rv != mv) return rv > mv
    }
    return false
}

/**
 * Вынести в начало списка элемент с `name == pinned` (без учёта регистра). Стабильно:
 * остальной список сохраняет свой взаимный порядок; no-op когда pin пустой, список <2,
 * или элемент не найден / уже первый.
 */
fun <T> pinFirst(list: List<T>, pinned: String, name: (T) -> String): List<T> {
    val p = pinned.trim(); if (p.isEmpty() || list.size < 2) return list
    val idx = list.indexOfFirst { name(it).trim().equals(p, ignoreCase = true) }
    if (idx <= 0) return list
    return listOf(list[idx]) + list.filterIndexed { i, _ -> i != idx }
}
