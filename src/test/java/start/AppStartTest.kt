/*
 * Starts the app under Robolectric, prints what it did, then asserts. The startup provider is set
 * up first, then MainActivity is brought to resumed and the test waits for the SDK's task handler
 * and the main looper. After that it queries the Flutter messenger and the started intents.
 * Printing comes before the assertions, so the output appears even when a check fails. The
 * companion's backend field is null when an outside URL was supplied, and that turns off the
 * backend path check and the final call listing.
 */
package start

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.InitializationProvider
import app.belnodex.BelnoDexPlugin
import backend.BackendServer
import com.calsaro.cl.app.MainActivity
import core.SdkInstanceManager
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Starts the app as the program joins it: the Application, then MainActivity (with the deep link
 * in -Dstart.link, if any), against the backend in -Dcalsaro.backend.url or one started here.
 * README's start command runs it and reads what it prints.
 */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    companion object {
        /**
         * Null unless this class started the server, so stopBackend only stops and clears what was
         * set up here.
         */
        private var backend: BackendServer? = null

        @JvmStatic
        @BeforeClass
        fun startBackend() {
            // A property already set means an outside backend is in use. Otherwise the server's
            // URL is set before any test runs and before the app starts.
            if (System.getProperty("calsaro.backend.url") == null) {
                backend = BackendServer().start().also { System.setProperty("calsaro.backend.url", it.url) }
            }
        }

        @JvmStatic
        @AfterClass
        fun stopBackend() {
            backend?.let {
                it.stop()
                // The property is cleared only when this class set it, leaving a URL the user
                // supplied in place.
                System.clearProperty("calsaro.backend.url")
            }
        }
    }

    @Test
    fun appStartsWithCheckoutPluginAndTikTokChannel() {
        val link = System.getProperty("start.link")
        // Without start.link this is a launcher-style ACTION_MAIN start; with it, an ACTION_VIEW
        // intent whose data is the parsed link.
        val intent = if (link == null) Intent(Intent.ACTION_MAIN) else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        // The system creates the manifest's providers when the process starts; Robolectric does not.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.calsaro.cl.app.androidx-startup")
        // setup() drives the activity through create, start, postCreate, resume and visible.
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()
        val sdkInstance = SdkInstanceManager.getDefaultInstance()
        // The app open's task submits the syncs as further tasks.
        repeat(2) { sdkInstance?.taskHandler?.awaitIdle() }
        // This runs work queued on the main looper during start, so it has happened before
        // anything is read.
        ShadowLooper.idleMainLooper()

        val dart = activity.flutterEngine.dartExecutor.binaryMessenger
        // This stands in for Dart calling authorize with empty arguments. A channel without a
        // handler would answer notImplemented with a null errorCode, so the INVALID_ARGS expected
        // below also shows that a handler is registered.
        val tiktokAnswer = dart.callFromDart("social_sign_in/tiktok", "authorize", emptyMap<String, Any>())
        println("SDK instance: ${sdkInstance?.initConfig?.appId} -> ${sdkInstance?.initConfig?.dataCenterConfig?.url}")
        println("MainActivity: ${activity.lifecycle.currentState}, finishing=${activity.isFinishing}")
        println("checkout plugin attached: ${BelnoDexPlugin.getInstance() != null}")
        println("TikTok channel answers: ${tiktokAnswer.answer} ${tiktokAnswer.errorCode ?: ""}")
        listOf("com.calsaro/shopify_checkout_sheet", "social_sign_in/tiktok").forEach { channel ->
            dart.invokedByNative(channel).forEach { println("to Dart on $channel: ${it.method} ${it.arguments}") }
        }
        val application = shadowOf(RuntimeEnvironment.getApplication())
        // nextStartedActivity removes and returns the next started intent, or null when none is
        // left. generateSequence stops at that null, so this drains every intent the app started.
        generateSequence { application.nextStartedActivity }.forEach { println("started activity: $it") }
        val appOpen = backend?.calls?.map { it.path }
        println("process: ${ProcessLifecycleOwner.get().lifecycle.currentState}")

        assertNotNull(sdkInstance)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertNotNull(BelnoDexPlugin.getInstance())
        assertEquals("INVALID_ARGS", tiktokAnswer.errorCode)
        // Paths carry no leading slash because the server trims it. Each missing path is named in
        // the failure message.
        appOpen?.let { listOf("core/config", "v3/campaigns/inapp/live", "v1/cards/get").forEach { path -> assertTrue(path, path in it) } }

        controller.pause().stop()
        // Advancing the main looper's clock by one second also runs work posted with a delay after
        // the stop, before the process state is printed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        sdkInstance?.taskHandler?.awaitIdle()
        println("process after MainActivity stops: ${ProcessLifecycleOwner.get().lifecycle.currentState}")
        // This listing is printed after the stop, so it includes calls the app made while going to
        // the background.
        backend?.calls?.forEach { println("backend got: ${it.method} /${it.path}") }
    }
}
