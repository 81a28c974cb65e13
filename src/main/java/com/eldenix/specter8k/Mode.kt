/*
 * Enumerates three content modes: LIVE, VOD and SERIES.
 */
package com.eldenix.specter8k

enum class Mode { LIVE, VOD, SERIES }
