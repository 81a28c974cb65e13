package com.eldenix.specter8k.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import coil.compose.AsyncImage
import coil.request.ImageRequest

/**
 * A remote image, cropped to fill. [blurDecode] decodes a small copy (the caller blurs or dims it
 * anyway); [capDim] caps the decoded size in pixels when positive.
 */
@Composable
fun NetworkImage(model: String, modifier: Modifier = Modifier.fillMaxSize(), blurDecode: Boolean = false, capDim: Int = 0) {
    val ctx = LocalContext.current
    val request = ImageRequest.Builder(ctx).data(model.ifBlank { null }).crossfade(true)
        .apply { if (capDim > 0) size(capDim) else if (blurDecode) size(320) }
        .build()
    AsyncImage(model = request, contentDescription = null, modifier = modifier, contentScale = ContentScale.Crop)
}
