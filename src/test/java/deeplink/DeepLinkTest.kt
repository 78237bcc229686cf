/*
 * Tests link-handling setup without the SDK test base class. It covers the config read from
 * manifest metadata and shipped assets, the app-info request against a local backend, and the
 * full-screen dialog. Each test instance starts its own backend, sets a system property to its URL
 * and restores the property afterwards.
 */
package deeplink

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Bundle
import android.view.ViewGroup
import backend.BackendServer
import linking.LinkClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * Runs with the plain Application class instead of the app's own.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DeepLinkTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val backend = BackendServer().start()
    /**
     * Saved so tearDown can put back whatever value was set before.
     */
    private val previousUrl: String? = System.getProperty("calsaro.backend.url")

    @Before
    fun setUp() {
        System.setProperty("calsaro.backend.url", backend.url)
    }

    @After
    fun tearDown() {
        backend.stop()
        // Clears rather than sets when nothing was there before, since setProperty rejects a null
        // value.
        if (previousUrl == null) System.clearProperty("calsaro.backend.url") else System.setProperty("calsaro.backend.url", previousUrl)
    }

    /**
     * Starts as a non-null empty object, so a null return proves the callback passed null. get
     * waits up to 10 s and throws if the request hasn't finished.
     */
    private fun appInfo(): JSONObject? {
        var result: JSONObject? = JSONObject()
        LinkClient().execute(AppInfoRequest(context) { result = it }).get(10, TimeUnit.SECONDS)
        return result
    }

    /**
     * Replaces the app's manifest metadata through the package manager shadow; null removes the
     * whole bundle, not just the key.
     */
    private fun setLiveKey(key: String?) {
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).applicationInfo!!.metaData =
            key?.let { Bundle().apply { putString("io.branch.sdk.BranchKey", it) } }
    }

    /**
     * With the default manifest, the live and test keys come from metadata and the link config
     * from the shipped assets.
     */
    @Test
    fun branchConfigReadsKeysAndShippedLinkConfig() {
        val config = BranchConfig(context)
        assertEquals("calsaro-live-key", config.liveKey)
        assertEquals("calsaro-test-key", config.testKey)
        assertTrue(config.fetched)
        assertEquals("calsaro", config.linkData.getString("scheme"))
        assertEquals(listOf("https://app.example"), config.links)
    }

    /**
     * The request is a GET to a path ending in the live key, and the JSON the backend returns
     * reaches the callback.
     */
    @Test
    fun appInfoRequestGetsTheAppsLinkSettings() {
        val json = appInfo()!!
        assertEquals("Calsaro", json.getString("app_name"))
        assertEquals("calsaro-live-key", json.getString("key"))
        assertEquals("v1/app/calsaro-live-key", backend.calls.last().path)
        assertEquals("GET", backend.calls.last().method)
    }

    /**
     * A second show replaces the dialog rather than reusing it. The new one is showing at full
     * width and a fixed height of 2000.
     */
    @Test
    fun fullScreenDialogIsShownFullWidthAnd2000High() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        FullScreenDialog.show(activity)
        val first = FullScreenDialog.instance.dialog
        FullScreenDialog.show(activity)
        val dialog = FullScreenDialog.instance.dialog
        assertNotSame(first, dialog)
        assertTrue(dialog.isShowing)
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, dialog.window!!.attributes.width)
        assertEquals(2000, dialog.window!!.attributes.height)
    }

    /**
     * With no metadata both keys are null while fetched stays true. The request then yields null,
     * as it does for a key the backend doesn't know and for a stopped backend.
     */
    @Test
    fun missingMetaDataLeavesKeysNullAndUnknownKeysGetNull() {
        setLiveKey(null)
        val config = BranchConfig(context)
        assertNull(config.liveKey)
        assertNull(config.testKey)
        assertTrue(config.fetched)
        assertNull(appInfo())
        setLiveKey("other-key")
        assertNull(appInfo())
        // The unknown key was still sent to the backend.
        assertEquals("v1/app/other-key", backend.calls.last().path)
        backend.stop()
        assertNull(appInfo())
    }

    /**
     * When asset access takes 3 s, the config stops waiting: fetched is false, link data is null
     * and links are empty.
     */
    @Test
    fun lateConfigIsNotFetched() {
        val slow = object : ContextWrapper(context) {
            override fun getAssets(): AssetManager = super.getAssets().also { Thread.sleep(3000) }
        }
        val config = BranchConfig(slow)
        assertFalse(config.fetched)
        assertNull(config.linkData)
        assertTrue(config.links.isEmpty())
    }
}
