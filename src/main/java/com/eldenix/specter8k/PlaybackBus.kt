package com.eldenix.specter8k

/**
 * Процесс-широкий флаг: сейчас идёт воспроизведение потока.
 */
object PlaybackBus {
    @Volatile var streaming: Boolean = false
}
