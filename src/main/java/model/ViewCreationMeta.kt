package model

import core.model.Size

/** Screen size and system bars an in-app view is laid out against. */
data class ViewCreationMeta(val deviceDimensions: Size, val statusBarHeight: Int, val navigationBarHeight: Int)
