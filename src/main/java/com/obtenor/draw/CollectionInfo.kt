package com.obtenor.draw

/** Where the content menu was used: the position pasted content goes to. */
data class CollectionInfo(val x: Float, val y: Float)
