package app.belnodex

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import com.shopify.checkoutsheetkit.CheckoutException
import com.shopify.checkoutsheetkit.CheckoutSheetKitDialog
import com.shopify.checkoutsheetkit.DefaultCheckoutEventProcessor
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.lifecycleevents.CheckoutCompletedEvent
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.PixelEvent
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEvent
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/** Method channel for checkout calls from Dart. */
private const val CHANNEL_NAME = "com.calsaro/shopify_checkout_sheet"

/** Event channel for web pixel events. */
private const val EVENT_CHANNEL = "com.calsaro/shopify_checkout_sheet/pixel_events"

/**
 * Flutter plugin that provides Shopify Checkout Sheet Kit integration.
 * Also forwards checkout return URLs to the Dart side via [sendReturnUrl].
 */
class BelnoDexPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

  private lateinit var methodChannel: MethodChannel
  private lateinit var eventChannel: EventChannel
  private var activity: ComponentActivity? = null
  private var eventSink: EventChannel.EventSink? = null

  /** Pending result to return when checkout completes/cancels/fails */
  private var pendingResult: Result? = null

  /** Most recently presented sheet dialog, dismissed on resume or dismiss. */
  private var activeCheckoutDialog: CheckoutSheetKitDialog? = null

  companion object {
    /** Plugin instance attached to the most recent engine, cleared on its detach. */
    private var instance: BelnoDexPlugin? = null

    /**
     * Returns null before any engine attaches and after the current one detaches.
     */
    fun getInstance(): BelnoDexPlugin? = instance
  }

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
    methodChannel.setMethodCallHandler(this)

    eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
    eventChannel.setStreamHandler(this)

    // Expose this instance through getInstance().
    instance = this
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    methodChannel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)

    // Only clear the singleton if we are still the active instance, so an
    // older engine's detach does not clear a newer one.
    if (instance === this) {
      instance = null
    }
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // A host activity that is not a ComponentActivity leaves this null, and every checkout call
    // then fails with NO_ACTIVITY.
    activity = binding.activity as? ComponentActivity
  }

  override fun onDetachedFromActivity() {
    activity = null
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    activity = binding.activity as? ComponentActivity
  }

  override fun onDetachedFromActivityForConfigChanges() {
    activity = null
  }

  override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
    // Replaced on each listen and cleared on cancel. Pixel events only reach Dart while a listener
    // is subscribed.
    eventSink = events
  }

  override fun onCancel(arguments: Any?) {
    eventSink = null
  }

  /**
   * Sends a return URL to the Dart side via the method channel.
   */
  fun sendReturnUrl(url: String) {
    // Needs onAttachedToEngine to have run first. Before that, the lateinit methodChannel throws
    // UninitializedPropertyAccessException.
    methodChannel.invokeMethod("checkoutReturnUrl", mapOf("url" to url))
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "preload" -> preloadCheckout(call, result)
      "present" -> presentCheckout(call, result)
      "resume" -> resumeCheckout(call, result)
      "dismiss" -> dismissCheckout(result)
      "invalidate" -> invalidateCheckout(result)
      else -> result.notImplemented()
    }
  }

  private fun preloadCheckout(call: MethodCall, result: Result) {
    // A missing checkoutUrl is answered with INVALID_URL before the activity is checked.
    val url = call.argument<String>("checkoutUrl") ?: run {
      result.error("INVALID_URL", "Checkout URL is required", null)
      return
    }

    val act = activity ?: run {
      result.error("NO_ACTIVITY", "No activity available", null)
      return
    }

    ShopifyCheckoutSheetKit.preload(url, act)
    // Preload is answered right away and does not wait for loading to finish.
    result.success(null)
  }

  private fun presentCheckout(call: MethodCall, result: Result) {
    val url = call.argument<String>("checkoutUrl") ?: run {
      result.error("INVALID_URL", "Checkout URL is required", null)
      return
    }

    val act = activity ?: run {
      result.error("NO_ACTIVITY", "No activity available", null)
      return
    }

    // A present still waiting is answered as canceled and its sheet closed before the new one.
    activeCheckoutDialog?.dismiss()
    pendingResult?.success(mapOf("type" to "canceled"))
    // Store result to return when checkout completes/cancels/fails
    pendingResult = result
    // The Dart "present" call stays open. Only a processor callback, dismiss or a later present
    // answers it, and each clears or replaces pendingResult.
    activeCheckoutDialog = ShopifyCheckoutSheetKit.present(url, act, createEventProcessor(act))
    // Note: Don't call result.success() here - it will be called from event callbacks
  }

  /**
   * Forwards checkout lifecycle results to the pending Dart call and pixel events to the event channel.
   */
  private inner class CheckoutEventProcessor(private val activity: ComponentActivity) : DefaultCheckoutEventProcessor(activity) {

    override fun onCheckoutCompleted(checkoutCompletedEvent: CheckoutCompletedEvent) {
      val orderId = checkoutCompletedEvent.orderDetails.id
      pendingResult?.success(mapOf("type" to "completed", "orderId" to orderId))
      // Clearing after replying makes a later callback or dismiss skip it, because a Flutter
      // Result may be answered only once.
      pendingResult = null
    }

    override fun onCheckoutCanceled() {
      pendingResult?.success(mapOf("type" to "canceled"))
      pendingResult = null
    }

    override fun onCheckoutFailed(error: CheckoutException) {
      // Failure is sent through success with type "failed", so Dart always receives a map rather
      // than a platform error.
      pendingResult?.success(mapOf("type" to "failed", "message" to (error.message ?: "Unknown error")))
      pendingResult = null
    }

    /**
     * Emits the pixel event's `name` and `data` to the Dart layer over the EventChannel.
     */
    override fun onWebPixelEvent(event: PixelEvent) {
      // Standard events carry empty data. Custom events carry customData, or "" when it is null.
      val data = when (event) {
        is CustomPixelEvent -> event.customData ?: ""
        is StandardPixelEvent -> ""
      }
      val payload = mapOf(
        "name" to (event.name ?: ""),
        "data" to data
      )
      // EventSink must be called on the main thread, so the emit is posted to the UI thread. With
      // no Dart listener the sink is null and the event is dropped.
      activity.runOnUiThread { eventSink?.success(payload) }
    }

    override fun onCheckoutLinkClicked(uri: Uri) {
      // Links without a scheme and http(s), tel and mailto links keep the
      // library's default handling; any other scheme is launched directly.
      val scheme = uri.scheme?.lowercase()
      when (scheme) {
        null, "http", "https" -> {
          super.onCheckoutLinkClicked(uri)
        }
        "tel", "mailto" -> {
          // Let the library surface the OS phone dialer or mail composer.
          super.onCheckoutLinkClicked(uri)
        }
        else -> {
          // Custom scheme: launch it from this activity, falling back to the
          // library's handling when no app can open it.
          try {
            val intent = Intent(Intent.ACTION_VIEW, uri)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
          } catch (_: ActivityNotFoundException) {
            super.onCheckoutLinkClicked(uri)
          }
        }
      }
    }
  }

  /** Creates a [CheckoutEventProcessor] to receive checkout lifecycle events */
  private fun createEventProcessor(activity: ComponentActivity) = CheckoutEventProcessor(activity)

  private fun resumeCheckout(call: MethodCall, result: Result) {
    val url = call.argument<String>("checkoutUrl") ?: run {
      result.error("INVALID_URL", "Checkout URL is required", null)
      return
    }

    val act = activity ?: run {
      result.error("NO_ACTIVITY", "No activity available", null)
      return
    }

    // Re-present the checkout sheet with a fresh dialog
    activeCheckoutDialog?.dismiss()
    // pendingResult is left as is, so the original present call is still answered by this new
    // dialog's callbacks. The resume call itself is answered at once.
    activeCheckoutDialog = ShopifyCheckoutSheetKit.present(url, act, createEventProcessor(act))
    result.success(null)
  }

  private fun dismissCheckout(result: Result) {
    activeCheckoutDialog?.dismiss()
    activeCheckoutDialog = null
    // Answers the open present call as canceled, so Dart's awaited present returns after a
    // programmatic dismiss.
    pendingResult?.success(mapOf("type" to "canceled"))
    pendingResult = null
    result.success(null)
  }

  private fun invalidateCheckout(result: Result) {
    ShopifyCheckoutSheetKit.invalidate()
    result.success(null)
  }
}
