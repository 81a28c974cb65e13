package com.eldenix.specter8k.ui

/** Dokk-célpontok. */
enum class DockDest { HOME, LIVE, MOVIES, SERIES, SEARCH, FAVORITES, DOWNLOADS, SETTINGS }
