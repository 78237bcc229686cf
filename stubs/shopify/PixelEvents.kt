/* Stand-in for the Shopify Checkout Sheet Kit's web pixel events (standard and custom). */
package com.shopify.checkoutsheetkit.pixelevents

sealed interface PixelEvent {
    val name: String?
}

data class StandardPixelEvent(override val name: String?) : PixelEvent

data class CustomPixelEvent(override val name: String?, val customData: String?) : PixelEvent
