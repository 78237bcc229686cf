/*
 * Stand-in for the Shopify Checkout Sheet Kit (com.shopify.checkoutsheetkit): `present` shows a plain
 * dialog and returns it; the buyer's outcomes are driven on that dialog (complete, cancel, fail,
 * pixel event, link click) and reach the event processor. `preload`/`invalidate` keep and drop the
 * preloaded URL. Nothing is loaded or charged.
 */
package com.shopify.checkoutsheetkit

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.widget.TextView
import androidx.activity.ComponentActivity
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.lifecycleevents.OrderDetails
import com.shopify.checkoutsheetkit.pixelevents.PixelEvent

object ShopifyCheckoutSheetKit {
    var preloadedUrl: String? = null
        private set

    fun preload(checkoutUrl: String, context: ComponentActivity) {
        preloadedUrl = checkoutUrl
    }

    fun <T : DefaultCheckoutEventProcessor> present(
        checkoutUrl: String,
        context: ComponentActivity,
        checkoutEventProcessor: T
    ): CheckoutSheetKitDialog? = CheckoutSheetKitDialog(context, checkoutUrl, checkoutEventProcessor).also { it.show() }

    fun invalidate() {
        preloadedUrl = null
    }
}

open class CheckoutException(errorDescription: String) : Exception(errorDescription)

class CheckoutSheetKitDialog(
    context: Context,
    val checkoutUrl: String,
    private val processor: DefaultCheckoutEventProcessor
) : Dialog(context) {

    init {
        setTitle("Checkout")
        setContentView(TextView(context).apply { text = checkoutUrl })
        // The buyer closing the sheet (back or close) cancels the checkout.
        setOnCancelListener { processor.onCheckoutCanceled() }
    }

    fun complete(orderId: String) = processor.onCheckoutCompleted(CheckoutCompletedEvent(OrderDetails(orderId)))

    fun fail(message: String) {
        dismiss()
        processor.onCheckoutFailed(CheckoutException(message))
    }

    fun pixelEvent(event: PixelEvent) = processor.onWebPixelEvent(event)

    fun clickLink(uri: Uri) = processor.onCheckoutLinkClicked(uri)
}

abstract class DefaultCheckoutEventProcessor(private val context: Context) {
    abstract fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent)
    abstract fun onCheckoutCanceled()
    abstract fun onCheckoutFailed(error: CheckoutException)

    open fun onWebPixelEvent(event: PixelEvent) {}

    /** Opens web links in a browser, tel links in the dialer and mailto links in a mail app. */
    open fun onCheckoutLinkClicked(uri: Uri) {
        val intent = when (uri.scheme?.lowercase()) {
            "http", "https" -> Intent(Intent.ACTION_VIEW, uri)
            "tel" -> Intent(Intent.ACTION_DIAL, uri)
            "mailto" -> Intent(Intent.ACTION_SENDTO, uri)
            else -> null
        }
        if (intent == null) Log.w("DefaultCheckoutEventProcessor", "Unrecognized scheme for link clicked in checkout '$uri'")
        else context.startActivity(intent)
    }
}
