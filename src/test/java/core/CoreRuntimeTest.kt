/*
 * Checks the core SDK runtime that the application starts: the default instance and its lookups,
 * the task handler running work off the test thread, log filtering by level, base URL and debug
 * suffix rules, device info for new and returning users, the dropping of duplicate pending
 * device-id tasks, and config defaults for opt-outs, encryption and registration. The instance is
 * looked up on each access from the manager the application populated.
 */
package core

import android.os.Build
import com.calsaro.cl.app.CalsaroApplication
import common.DataCenter
import config.DataCenterConfig
import config.OptOutActivityDefaults
import config.ScreenNameTrackingConfig
import config.StorageSecurityConfig
import config.TrackingOptOutConfig
import config.UserRegistrationConfig
import core.api.ApiRequestFactory
import core.model.SdkInfo
import core.model.UserType
import executor.Task
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import testing.BackendTest

@RunWith(RobolectricTestRunner::class)
class CoreRuntimeTest : BackendTest() {
    private val app = RuntimeEnvironment.getApplication()
    private val sdk get() = SdkInstanceManager.getInstanceForApp("CALSARO_APP_1")!!

    @Test
    fun applicationStartsInstanceThatRunsTasksOffThreadAndLogsByLevel() {
        assertTrue(app is CalsaroApplication)
        assertEquals("CALSARO_APP_1", SdkInstanceManager.getDefaultInstance()!!.initConfig.appId)
        assertSame(sdk, SdkInstanceManager.getInstanceForWorkspace("CALSARO_APP_1"))
        // Records the thread the task ran on; awaitIdle must succeed before it is read.
        var worker: Thread? = null
        sdk.taskHandler.submit(Task("probe", false) { worker = Thread.currentThread() })
        assertTrue(sdk.taskHandler.awaitIdle())
        assertNotSame(Thread.currentThread(), worker)
        // At level 3 an error at level 1 is written and a verbose message is not; the level is
        // then set to 5.
        sdk.logger.logLevel = 3
        sdk.logger.log(1, message = { "shown error" })
        sdk.logger.log { "hidden verbose" }
        sdk.logger.logLevel = 5
        val logged = ShadowLog.getLogsForTag("MoE_CALSARO_APP_1").map { it.msg }
        assertTrue("shown error" in logged)
        assertFalse("hidden verbose" in logged)
    }

    @Test
    fun configuredUrlWinsOverDataCenterAndDebugSuffixRules() {
        // A configured URL replaces the data center's built-in host, while a blank or absent one
        // falls back to it; the DEBUG suffix is added only when asked for, and a blank app id is
        // rejected.
        assertEquals(backend.url, ApiRequestFactory.getBaseUriBuilder(sdk).build().toString())
        assertEquals("http://h:1", SdkConfigUtils.getBaseUrl(DataCenter.DATA_CENTER_3, false, DataCenterConfig("http://h:1")))
        assertTrue(SdkConfigUtils.getBaseUrl(DataCenter.DATA_CENTER_3, true, DataCenterConfig(" ")).startsWith("sdk-03."))
        assertTrue(SdkConfigUtils.getBaseUrl(DataCenter.DATA_CENTER_6, false, DataCenterConfig()).startsWith("sdk-06."))
        assertEquals("app_DEBUG", SdkConfigUtils.appendDebugSuffix("app", true))
        assertEquals("app", SdkConfigUtils.appendDebugSuffix("app", false))
        assertThrows(IllegalStateException::class.java) { SdkConfigUtils.appendDebugSuffix(" ", true) }
    }

    @Test
    fun deviceInfoIsNewOnFirstRunThenReturningWithStoredUser() {
        // With no stored user the device counts as new; once a user id is saved it is returning
        // and carries the OS level, app version and that id.
        val factory = SdkInfoFactory(sdk)
        val first = factory.createDeviceInfo(app)
        assertEquals(UserType.NEW, first.userType)
        assertNull(first.userId)
        DataManager.userState(app, sdk).setUserId("user-7")
        val appVersion = app.packageManager.getPackageInfo(app.packageName, 0).versionName ?: ""
        assertEquals(SdkInfo(UserType.RETURNING, Build.VERSION.SDK_INT, appVersion, "user-7"), factory.createDeviceInfo(app))
    }

    @Test
    fun deviceIdRequestSubmitsItsTask() {
        val gate = CountDownLatch(1)
        // Blocks the worker so the device-id task stays queued; the latch gives up after 5 seconds
        // if never counted down.
        sdk.taskHandler.submit(Task("gate", false) { gate.await(5, TimeUnit.SECONDS) })
        DeviceIdHandler(app, sdk).getDeviceId()
        // The handler's synchronous task is pending, so another of its name is dropped.
        assertFalse(sdk.taskHandler.submit(Task("TAG_GET_DEVICE_ID", true) {}))
        gate.countDown()
        assertTrue(sdk.taskHandler.awaitIdle())
        // Once the handler is idle, a task with the same name is accepted again.
        assertTrue(sdk.taskHandler.submit(Task("TAG_GET_DEVICE_ID", true) {}))
    }

    @Test
    fun configDefaultsPutBuiltInOptOutsAfterConfiguredOnes() {
        // Defaults list the built-in opted-out activities; a configured list keeps its own entries
        // first, and a built-in name it repeats appears only once.
        val defaults = OptOutActivityDefaults.activityNames().toList()
        assertEquals(TrackingOptOutConfig.createDefault(), sdk.initConfig.trackingOptOut)
        assertEquals(defaults, sdk.initConfig.trackingOptOut.optedOutActivityNames.toList())
        val configured = TrackingOptOutConfig(false, true, listOf("a.Screen", defaults[0]))
        assertEquals(listOf("a.Screen") + defaults, configured.optedOutActivityNames.toList())
        assertEquals(ScreenNameTrackingConfig(false, emptySet()), configured.screenNameTrackingConfig)
        assertFalse(StorageSecurityConfig.createDefault().storageEncryptionConfig.isEncryptionEnabled)
        assertFalse(UserRegistrationConfig.createDefault().isRegistrationEnabled)
    }
}
