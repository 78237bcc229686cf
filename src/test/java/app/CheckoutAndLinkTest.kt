/*
 * Drives the main activity under Robolectric and checks what reaches the Dart side. It covers
 * checkout return links arriving by launch or new intent, the hand-off of other links to a
 * browser, the checkout sheet method channel with its one-answer-per-present rule, pixel events on
 * an event channel, link clicks inside the sheet, and configuration-change notifications. Each
 * test builds a fresh activity through launch and reaches the engine's binary messenger through
 * the dart property. Fake browsers and handler apps are registered in Robolectric's package
 * manager before the launch whose routing they must affect.
 */
package app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.Uri
import app.belnodex.BelnoDexPlugin
import com.calsaro.cl.app.MainActivity
import com.shopify.checkoutsheetkit.CheckoutSheetKitDialog
import com.shopify.checkoutsheetkit.ShopifyCheckoutSheetKit
import com.shopify.checkoutsheetkit.pixelevents.CustomPixelEvent
import com.shopify.checkoutsheetkit.pixelevents.StandardPixelEvent
import configuration.ConfigurationObserver
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class CheckoutAndLinkTest : BackendTest() {
    /**
     * Method channel name; pixels derives the event channel name from it, so the two stay in step.
     */
    private val sheet = "com.calsaro/shopify_checkout_sheet"
    private val pixels = "$sheet/pixel_events"
    /**
     * Arguments for preload, present and resume; calls with no checkoutUrl get INVALID_URL, as
     * checkoutCallRules shows.
     */
    private val order = mapOf("checkoutUrl" to "https://shop.example/checkouts/c1")
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds an explicit VIEW intent for MainActivity; a null url leaves the data unset, which
     * gives a plain launch with no link to route.
     */
    private fun view(url: String?) = Intent(Intent.ACTION_VIEW).setClass(app, MainActivity::class.java)
        .also { if (url != null) it.data = Uri.parse(url) }

    /**
     * setup() runs the activity through create, start and resume, so any link in the intent is
     * handled before the controller is returned.
     */
    private fun launch(url: String? = null) = Robolectric.buildActivity(MainActivity::class.java, view(url)).setup()
    /**
     * Messenger of the activity's Flutter engine, through which the tests both call the native
     * side and read what it sent.
     */
    private val ActivityController<MainActivity>.dart get() = get().flutterEngine.dartExecutor.binaryMessenger
    /**
     * Every call the native side made on the sheet channel, as method-and-arguments pairs in call
     * order; comparing its size before and after an intent shows whether a link reached Dart.
     */
    private fun returnUrls(c: ActivityController<MainActivity>) =
        c.dart.invokedByNative(sheet).map { it.method to it.arguments }
    /**
     * The most recently shown dialog; present and resume each open a new one, so this must be read
     * right after the call that opened it.
     */
    private fun latestSheet() = ShadowDialog.getLatestDialog() as CheckoutSheetKitDialog

    private fun installHandler(pkg: String, filter: IntentFilter) {
        // Registers a fake activity named <pkg>.Main that answers filter, so intent resolution
        // sees that package as a handler.
        val component = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).apply { addActivityIfNotPresent(component); addIntentFilterForActivity(component, filter) }
    }

    /**
     * A browser here is any handler for BROWSABLE https VIEW intents; the default package is the
     * one the routing checks look for.
     */
    private fun installBrowser(pkg: String = "com.browser") = installHandler(pkg,
        IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https") })

    @Test
    fun checkoutReturnLinkReachesDartOnLaunchAndNewIntent() {
        // A checkout link at launch and a thank-you link by onNewIntent each reach Dart unchanged
        // and in arrival order, and neither finishes the activity.
        val c = launch("https://app.example/shop/checkouts/c1?key=k")
        c.newIntent(view("https://app.example/orders/thank-you"))
        assertEquals(listOf("checkoutReturnUrl" to mapOf("url" to "https://app.example/shop/checkouts/c1?key=k"),
            "checkoutReturnUrl" to mapOf("url" to "https://app.example/orders/thank-you")), returnUrls(c))
        assertFalse(c.get().isFinishing)
    }

    @Test
    fun otherAppExampleLinkIsHandedToAnotherBrowserAndFinishesFreshLaunch() {
        installHandler(app.packageName, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        installBrowser()
        // With both the app and a browser claiming https links, a link that is not a checkout is
        // forwarded to the browser in a new task and the freshly launched activity finishes.
        val c = launch("https://app.example/products/7")
        val forwarded = shadowOf(c.get()).nextStartedActivity
        assertEquals("com.browser", forwarded.`package`)
        assertEquals("https://app.example/products/7", forwarded.dataString)
        assertTrue(forwarded.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun linkRoutingRules() {
        // Only this app opens web links: no hand-off, the activity stays.
        installHandler(app.packageName, IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("https") })
        val alone = launch("https://app.example/products/7")
        assertNull(shadowOf(alone.get()).nextStartedActivity)
        assertFalse(alone.get().isFinishing)

        // From here a browser exists, and a single activity receives every URL by onNewIntent, so
        // each routing case runs against the same instance.
        installBrowser()
        val c = launch()
        // Expected routes: a checkouts segment, thank_you in any case and an /administrator prefix
        // count as checkout; near misses such as mycheckouts and thank-you-page, any /admin path
        // even with a checkouts segment, and the bare host go to the browser; another host is not
        // handled at all.
        val expected = mapOf(
            "https://app.example/checkouts/1" to "checkout", "https://app.example/a/THANK_YOU" to "checkout",
            "https://app.example/administrator/checkouts" to "checkout", "https://app.example/thank-you-page" to "browser",
            "https://app.example/mycheckouts" to "browser", "https://app.example/admin/checkouts/1" to "browser",
            "https://app.example/admin" to "browser", "https://app.example" to "browser",
            "https://other.example/checkouts/1" to "none")
        for ((url, target) in expected) {
            val before = returnUrls(c).size
            c.newIntent(view(url))
            val started = shadowOf(c.get()).nextStartedActivity
            // A new Dart call wins over a started activity; a start in a package other than the
            // browser counts as none.
            val actual = when {
                returnUrls(c).size > before -> "checkout"
                started?.`package` == "com.browser" -> "browser"
                else -> "none"
            }
            // The URL is the assertion message, so a failure names its case.
            assertEquals(url, target, actual)
        }
        // A hand-off through onNewIntent never finishes the activity.
        assertFalse(c.get().isFinishing)
    }

    @Test
    fun presentIsAnsweredWhenTheBuyerCompletes() {
        val dart = launch().dart
        // preload answers success at once and records the URL in the kit, while present stays
        // unanswered until the sheet reports an outcome.
        assertEquals("success", dart.callFromDart(sheet, "preload", order).answer)
        assertEquals(order["checkoutUrl"], ShopifyCheckoutSheetKit.preloadedUrl)
        val present = dart.callFromDart(sheet, "present", order)
        assertNull(present.answer)
        // Completing the sheet answers the pending present with the order id; invalidate then
        // clears the preloaded URL.
        latestSheet().complete("order-9")
        assertEquals(mapOf("type" to "completed", "orderId" to "order-9"), present.value)
        dart.callFromDart(sheet, "invalidate")
        assertNull(ShopifyCheckoutSheetKit.preloadedUrl)
    }

    @Test
    fun checkoutCallRules() {
        val dart = launch().dart
        // Missing or wrong arguments are rejected before any sheet opens, and an unknown method
        // such as close gets notImplemented.
        assertEquals("INVALID_URL", dart.callFromDart(sheet, "present").errorCode)
        assertEquals("INVALID_URL", dart.callFromDart(sheet, "resume", mapOf("x" to 1)).errorCode)
        assertEquals("notImplemented", dart.callFromDart(sheet, "close", order).answer)

        // resume re-presents and keeps the open call; the answer comes once.
        val present = dart.callFromDart(sheet, "present", order)
        val first = latestSheet()
        assertEquals("success", dart.callFromDart(sheet, "resume", order).answer)
        val second = latestSheet()
        // resume closes the first sheet and shows a new one but answers only itself; the second
        // sheet's failure then answers the pending present.
        assertFalse(first.isShowing)
        assertTrue(second.isShowing)
        assertNull(present.answer)
        second.fail("Card declined")
        assertEquals(mapOf("type" to "failed", "message" to "Card declined"), present.value)
        second.complete("late") // would throw "Reply already submitted" if answered again

        // A second present answers the open one as canceled and closes its sheet.
        val earlier = dart.callFromDart(sheet, "present", order)
        val earlierSheet = latestSheet()
        // Opening a second present answers the earlier one as canceled; dismiss then answers
        // success itself and cancels the second.
        val dismissed = dart.callFromDart(sheet, "present", order)
        assertEquals(mapOf("type" to "canceled"), earlier.value)
        assertFalse(earlierSheet.isShowing)
        assertEquals("success", dart.callFromDart(sheet, "dismiss").answer)
        assertEquals(mapOf("type" to "canceled"), dismissed.value)

        val canceled = dart.callFromDart(sheet, "present", order)
        latestSheet().cancel()
        // The dialog's cancel listener runs from a posted message, so the main looper is idled
        // before the reply is read.
        ShadowLooper.idleMainLooper()
        assertEquals(mapOf("type" to "canceled"), canceled.value)

        // An engine whose plugin has no activity.
        val bare = FlutterEngine().apply { plugins.add(BelnoDexPlugin()) }
        assertEquals("NO_ACTIVITY", bare.dartExecutor.binaryMessenger.callFromDart(sheet, "present", order).errorCode)
        bare.destroy()
    }

    @Test
    fun pixelEventsReachDartOnlyWhileListening() {
        val dart = launch().dart
        dart.callFromDart(sheet, "present", order)
        val sheetDialog = latestSheet()
        // Events sent before listening and after canceling are dropped, so only the three in
        // between are recorded.
        sheetDialog.pixelEvent(StandardPixelEvent("before"))
        val events = dart.listenFromDart(pixels)
        sheetDialog.pixelEvent(CustomPixelEvent("promo", "{\"x\":1}"))
        sheetDialog.pixelEvent(StandardPixelEvent("checkout_started"))
        // A null name or null data arrives as an empty string, and a standard event also arrives
        // with empty data.
        sheetDialog.pixelEvent(CustomPixelEvent(null, null))
        dart.cancelFromDart(pixels)
        sheetDialog.pixelEvent(StandardPixelEvent("after"))
        assertEquals(listOf(mapOf("name" to "promo", "data" to "{\"x\":1}"),
            mapOf("name" to "checkout_started", "data" to ""), mapOf("name" to "", "data" to "")), events)
    }

    @Test
    fun checkoutLinkClicks() {
        val c = launch()
        c.dart.callFromDart(sheet, "present", order)
        val sheetDialog = latestSheet()
        val shadow = shadowOf(c.get())
        // http(s) (in any case) and tel keep the kit's default handling.
        sheetDialog.clickLink(Uri.parse("HTTPS://shop.example/terms"))
        // Default handling starts the link without NEW_TASK, which sets it apart from the
        // app-handler path below; tel becomes a DIAL intent.
        assertEquals(0, shadow.nextStartedActivity.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        sheetDialog.clickLink(Uri.parse("tel:123"))
        assertEquals(Intent.ACTION_DIAL, shadow.nextStartedActivity.action)

        // With checkActivities on, a start that nothing resolves fails, so the unknown scheme
        // below exercises the no-handler path.
        shadowOf(app).checkActivities(true)
        // A third-party app claiming myshop links with the DEFAULT category; a click on such a
        // link is launched for it in a new task.
        installHandler("com.shopapp", IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("myshop") })
        sheetDialog.clickLink(Uri.parse("myshop://orders/1"))
        val launched = shadow.nextStartedActivity
        assertEquals("myshop://orders/1", launched.dataString)
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // No app takes it: the default handling (which ignores unknown schemes) runs instead.
        sheetDialog.clickLink(Uri.parse("unknown://x"))
        assertNull(shadow.nextStartedActivity)
    }

    @Test
    fun configurationChangeNotifiesObservers() {
        var calls = 0
        // The listener counts notifications; one orientation and width change must notify exactly
        // once and keep the same activity instance, so the activity takes the change without being
        // recreated.
        ConfigurationObserver.instance.addListener { calls++ }
        val c = launch()
        val activity = c.get()
        c.configurationChange(Configuration(activity.resources.configuration).apply {
            orientation = Configuration.ORIENTATION_LANDSCAPE
            screenWidthDp = 900
        })
        assertEquals(1, calls)
        assertSame(activity, c.get())
    }
}
