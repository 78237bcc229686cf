/*
 * Robolectric tests of PushHandler. Each test builds a push Bundle and hands it to handlePush,
 * then waits for the SDK task handler. It then reads the posted notification from the shadow
 * NotificationManager, looking it up by campaign-id tag and NotificationHelper.NOTIFICATION_ID. A
 * loopback HttpServer serves a PNG for large icons and counts requests, so tests can see when an
 * icon is cached. The companion's SDK instance is added before each test, and each test's server
 * is stopped afterwards. Intents pulled from the notifications are replayed into the receiver, the
 * worker service and the action activity to check what each does.
 */
package notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import com.moengage.pushbase.internal.MoEPushReceiver
import com.moengage.pushbase.internal.MoEPushWorker
import com.moengage.pushbase.internal.PushActionActivity
import com.sun.net.httpserver.HttpServer
import config.InitConfig
import config.PushConfig
import config.PushMetaConfig
import core.SdkInstanceManager
import core.model.SdkInstance
import core.query.QueryParams
import core.storage.StorageProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.BackendTest
import utils.TimeUtils
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PushHandlerTest : BackendTest() {

    private val context = RuntimeEnvironment.getApplication()
    private val manager = NotificationHelper.notificationManager(context)

    // Serves a small PNG and counts the downloads.
    private val downloads = AtomicInteger()
    /**
     * Port 0 lets the OS pick a free port, which imageUrl reads back. Each test instance gets its
     * own server.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // A blank 4x4 ARGB image is encoded to PNG once and served for every request.
        val png = ByteArrayOutputStream().also { ImageIO.write(java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", it) }.toByteArray()
        // The "/" context answers any path, including the /plain and /rich suffixes. The counter
        // rises only after the body is written.
        createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { out -> out.write(png) }; downloads.incrementAndGet() }
        start()
    }
    private val imageUrl = "http://${InetAddress.getLoopbackAddress().hostAddress}:${server.address.port}/icon"

    // Added after the Application's instance, which stays the default one.
    @Before
    fun addInstance() = SdkInstanceManager.addInstance(sdk)

    @After
    fun tearDown() {
        server.stop(0)
    }

    /**
     * The fixed keys are set first, so the extra pairs can override them, as with gcm_campaign_id.
     * The lookup uses the final campaign id as the tag, and returns null if nothing was posted
     * under it.
     */
    private fun push(vararg data: Pair<String, String>): Notification? {
        val bundle = Bundle().apply {
            putString("moe_app_id", "PUSH_TEST_APP"); putString("gcm_campaign_id", "c1")
            putString("gcm_title", "<b>Hi</b>"); putString("gcm_message", "Msg")
            data.forEach { putString(it.first, it.second) }
        }
        PushHandler.handlePush(context, bundle)
        sdk.taskHandler.awaitIdle()
        return shadowOf(manager).getNotification(bundle.getString("gcm_campaign_id"), NotificationHelper.NOTIFICATION_ID)
    }

    /**
     * A deep-link action with one key-value pair. The buttons pair it with a remind-later action.
     */
    private val navigate = """{"name":"navigate","type":"deep_link","value":"calsaro://offer","kvPairs":{"k":"v"}}"""
    private val buttons = """[{"id":"b1","title":"Open","action":$navigate},
        {"id":"b2","title":"Later","action":{"name":"remindLater","remindAfterHours":2}}]"""

    @Test
    fun pushIsBuiltAndPosted() {
        // The rich flag, summary, icon URL, buttons and group key are all set together, so one
        // notification covers each builder path.
        val n = push("gcm_rich_push" to "true", "gcm_summary" to "Sum", "gcm_large_icon_url" to imageUrl,
            "gcm_actions" to buttons, "gcm_group_key" to "g1")!!
        assertEquals("Hi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Sum", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString())
        assertEquals("Msg", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        // The small icon and color come from the PushMetaConfig set up in the companion.
        assertEquals(android.R.drawable.ic_dialog_info, n.smallIcon.resId)
        assertNotNull(n.getLargeIcon())
        assertEquals(context.getColor(android.R.color.holo_red_dark), n.color)
        assertEquals("moe_default_channel", n.channelId)
        val first = shadowOf(n.actions[0].actionIntent).savedIntent
        assertEquals("b1", first.getStringExtra("moe_action_id"))
        // The button's action is wrapped in an "actions" array. Both sides are compared as
        // re-serialized JSON.
        assertEquals(JSONObject("""{"actions":[$navigate]}""").toString(), first.getStringExtra("moe_action"))
        assertEquals(NotificationHelper.ACTION_REMIND_LATER, shadowOf(n.actions[1].actionIntent).savedIntent.action)
        assertEquals(PushActionActivity::class.java.name, shadowOf(n.contentIntent).savedIntent.component!!.className)
        assertTrue(shadowOf(n.deleteIntent).isServiceIntent)
        assertEquals("g1", n.group)
        // A group summary is posted separately, with the group key as its tag.
        assertTrue(shadowOf(manager).getNotification("g1", NotificationHelper.NOTIFICATION_ID)!!.flags and Notification.FLAG_GROUP_SUMMARY != 0)
    }

    @Test
    fun autoDismissTimesOutAndBroadcastCancels() {
        // dismissAt is an absolute time in seconds. For example, with now at 1,000,500 ms it is
        // 1,060 s, so the lower bound is 1,060,000 − 1,000,500 = 59,500 ms.
        val dismissAt = TimeUtils.now() / 1000 + 60
        val n = push("gcm_auto_dismiss" to dismissAt.toString())!!
        assertTrue(n.timeoutAfter in (dismissAt * 1000 - TimeUtils.now())..60_000)
        context.sendBroadcast(Intent(context, MoEPushReceiver::class.java)
            .setAction("MOE_ACTION_NOTIFICATION_AUTO_DISMISS").putExtra("gcm_campaign_id", "c1"))
        // Idling the main looper delivers the broadcast, which cancels the notification by
        // campaign id.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(manager).getNotification("c1", NotificationHelper.NOTIFICATION_ID))
    }

    @Test
    fun clearingTracksDismissalEventOfEachOwnCampaign() {
        val campaigns = (1..6).map { "c$it" }
        // Six pushes with distinct campaign ids. The delete intent of each is replayed into the
        // worker service in order.
        val deletes = campaigns.map { shadowOf(push("gcm_campaign_id" to it)!!.deleteIntent).savedIntent }
        deletes.forEach { Robolectric.buildService(MoEPushWorker::class.java, it).create().startCommand(0, 1) }
        // use closes the cursor, and the sequence stops when moveToNext returns false.
        val events = StorageProvider.getDbAdapter(context, sdk).query("DATAPOINTS", QueryParams(arrayOf("details"), null))!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }
            .filter { it.contains("NOTIFICATION_CLEARED") }
        // single() needs each clearing event to name exactly one quoted campaign id, and the order
        // must match the push order.
        assertEquals(campaigns, events.map { e -> campaigns.single { e.contains("\"$it\"") } })
    }

    @Test
    fun tappingActionNavigates() {
        val tapped = shadowOf(push("gcm_actions" to buttons)!!.actions[0].actionIntent).savedIntent
        // Creating the activity from the button intent runs the deep link and cancels the
        // notification.
        Robolectric.buildActivity(PushActionActivity::class.java, tapped).create()
        val started = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("calsaro://offer", started.dataString)
        assertEquals("v", started.getStringExtra("k"))
        assertNull(shadowOf(manager).getNotification("c1", NotificationHelper.NOTIFICATION_ID))
    }

    @Test
    fun customLayoutReplacesBigTextWhenItExists() {
        val template = Notification.EXTRA_TEMPLATE
        assertEquals(Notification.DecoratedCustomViewStyle::class.java.name,
            push("gcm_custom_layout" to "moe_custom_notification")!!.extras.getString(template))
        // A layout name that resolves gives the decorated custom view style. "none" falls back to
        // big-text style.
        assertEquals(Notification.BigTextStyle::class.java.name, push("gcm_custom_layout" to "none")!!.extras.getString(template))
    }

    @Test
    fun htmlOnlyWhenFlagged() {
        // Without the HTML flag the raw markup stays in the title.
        assertEquals("<b>Hi</b>", push()!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Hi", push("gcm_html_enabled" to "true")!!.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
    }

    @Test
    fun blankSummaryIsLeftOut() {
        for (html in listOf("false", "true")) {
            // A whitespace-only summary is dropped, whether HTML is on or off.
            val n = push("gcm_summary" to "  ", "gcm_html_enabled" to html)!!
            assertNull(n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
            assertNull(n.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
        }
    }

    @Test
    fun buttonsWithoutJsonAreSkipped() {
        // A button with no action JSON is skipped, and the others are kept.
        val n = push("gcm_actions" to """[{"id":"b0","title":"None"},{"id":"b1","title":"Open","action":$navigate}]""")!!
        assertEquals(listOf("Open"), n.actions.map { it.title.toString() })
    }

    @Test
    fun channelFallsBackOnlyWhenMissing() {
        manager.createNotificationChannel(NotificationChannel("offers", "Offers", NotificationManager.IMPORTANCE_HIGH))
        assertEquals("offers", push("gcm_channel_id" to "offers")!!.channelId)
        // An unknown channel id falls back to the default channel, which is created if needed.
        assertEquals("moe_default_channel", push("gcm_channel_id" to "gone")!!.channelId)
        assertNotNull(manager.getNotificationChannel("moe_default_channel"))
    }

    @Test
    fun dismissTimeIsAbsoluteSecondsAndOffByDefault() {
        // With no dismiss time, timeoutAfter stays 0.
        assertEquals(0L, push()!!.timeoutAfter)
        val past = TimeUtils.now() / 1000 - 10
        // A time 10 s in the past gives about −10,000 ms. The ±1,000 ms window covers second
        // truncation and elapsed time.
        assertTrue(push("gcm_auto_dismiss" to past.toString())!!.timeoutAfter in -11_000..-9_000)
    }

    @Test
    fun largeIconIsCachedOnlyForRichPush() {
        push("gcm_large_icon_url" to "$imageUrl/plain"); push("gcm_large_icon_url" to "$imageUrl/plain")
        // Without the rich flag, the same URL is downloaded on every push.
        assertEquals(2, downloads.get())
        push("gcm_rich_push" to "true", "gcm_large_icon_url" to "$imageUrl/rich"); push("gcm_rich_push" to "true", "gcm_large_icon_url" to "$imageUrl/rich")
        // With the rich flag, only the first push downloads and the second reuses the cached icon,
        // so the count is 3.
        assertEquals(3, downloads.get())
    }

    companion object {
        /**
         * Kept in the companion, so one instance is shared by every test and added again before
         * each one.
         */
        private val sdk = SdkInstance(
            InitConfig("PUSH_TEST_APP", push = PushConfig(PushMetaConfig(android.R.drawable.ic_dialog_info, -1, android.R.color.holo_red_dark)))
        )
    }
}
