/* Stand-in for the Shopify Checkout Sheet Kit's lifecycle events (completed checkout and its order). */
package com.shopify.checkoutsheetkit.lifecycleevents

data class OrderDetails(val id: String)

data class CheckoutCompletedEvent(val orderDetails: OrderDetails)
