/*
 * Routes one SdkInstance's public calls to the user, auth, app-state, config and deletion helpers.
 * Work that can wait is wrapped in a Task and submitted to sdkInstance.taskHandler, while event
 * and attribute calls reach userHandler on the caller's thread. Most entry points catch any
 * Throwable and log it with a per-method tag, so a failure does not reach the caller. Lifecycle
 * registration creates an activity callback handler and a process lifecycle observer, each at most
 * once per controller and each under a lock. syncConfig schedules a config sync only when the last
 * one is older than a threshold.
 */
package core

import android.app.Application
import android.content.Context
import androidx.lifecycle.ProcessLifecycleOwner
import core.logger.Logger
import core.model.Attribute
import core.model.SdkInstance
import listeners.DeleteUserListener
import install.InstallUpdateStatus
import lifecycle.ActivityLifecycleHandler
import lifecycle.AppStateHandler
import lifecycle.LifecycleObserver
import lifecycle.ProcessLifecycleObserver
import config.ConfigSyncer
import user.UserHandler
import handler.LazyHandler
import core.analytics.EventProperties
import executor.Task
import utils.TimeUtils
import utils.isMainThread
import utils.runOnMainThread

internal class CoreController(val sdkInstance: SdkInstance) {

    private val tag = "Core_CoreController"

    /**
     * Stays null until registerProcessLifecycleObserver runs; once it is non-null, later
     * registration calls return early.
     */
    private var processLifecycleObserver: ProcessLifecycleObserver? = null
    /**
     * Stays null until registerActivityLifecycle runs; once it is non-null, the callbacks are not
     * registered a second time.
     */
    private var activityLifecycleCallbacks: ActivityLifecycleHandler? = null

    val userHandler = UserHandler(sdkInstance)

    val authController: AuthController = AuthController(sdkInstance)

    /**
     * Built on first access only, so a controller that never reads it never creates a LazyHandler.
     */
    val lazyHandler by lazy { LazyHandler(sdkInstance) }

    /**
     * Receives the app open and close callbacks from appOpenTask and appCloseTask.
     */
    private val appStateHandler = AppStateHandler(sdkInstance)

    /**
     * Shared with the ActivityLifecycleHandler created in registerActivityLifecycle.
     */
    private val lifecycleObserver = LifecycleObserver(sdkInstance)

    /**
     * Guards only syncConfig's check-then-submit, so two concurrent calls cannot both pass the
     * time check while holding the lock.
     */
    private val syncLock = Any()

    /**
     * Registers the activity callbacks first, then the process observer using the application
     * context; each step returns quietly if it already ran.
     */
    fun registerLifecycleObservers(application: Application) {
        registerActivityLifecycle(application)
        registerProcessLifecycleObserver(application.applicationContext)
    }

    /**
     * The default threshold of 3600000 ms is one hour. If the last sync was at T, a call at
     * T+3,000,000 gives T+3,600,000, which is not below now, so nothing is submitted; a call at
     * T+3,700,000 submits the task. The comparison is strict, so the threshold must be fully
     * exceeded.
     */
    fun syncConfig(context: Context, timeThresholdMillis: Long = 3600000L) {
        synchronized(syncLock) {
            try {
                sdkInstance.logger.log { syncConfigTag() }
                if (DataManager.configState(context, sdkInstance).getLastConfigSyncTime() + timeThresholdMillis
                    < TimeUtils.now()
                ) {
                    // The sync itself runs on the task handler, after the lock has been released.
                    sdkInstance.taskHandler.submit(Task("SYNC_CONFIG", true) {
                        syncConfigTask(context)
                    })
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { syncConfigErrorTag() }
            }
        }
    }

    /**
     * Only the submission is guarded here; userHandler does the actual work inside the task.
     */
    fun trackInstallUpdate(context: Context, status: InstallUpdateStatus) {
        try {
            sdkInstance.taskHandler.submit(Task("INSTALL_UPDATE_TASK", true) {
                userHandler.trackInstallUpdate(context, status)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { trackAppStatusTag() }
        }
    }

    /**
     * Unlike most methods here, there is no try/catch, so an exception from submit reaches the
     * caller.
     */
    fun notifyAppOpen(context: Context) {
        sdkInstance.taskHandler.submit(Task("APP_OPEN", false) { appOpenTask(context) })
    }

    /**
     * As with notifyAppOpen, an exception from submit is not caught here.
     */
    fun notifyAppClose(context: Context) {
        sdkInstance.taskHandler.submit(Task("APP_CLOSE", false) { appCloseTask(context) })
    }

    /**
     * Runs synchronously on the caller's thread; any Throwable from userHandler is logged and
     * swallowed.
     */
    fun trackEvent(context: Context, eventName: String, properties: EventProperties) {
        try {
            userHandler.trackEvent(context, eventName, properties)
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { trackEventTag() }
        }
    }

    /**
     * Same pattern as trackEvent: a direct call whose failures are logged and not rethrown.
     */
    fun setAlias(context: Context, attribute: Attribute) {
        try {
            userHandler.setAlias(context, attribute)
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { setAliasTag() }
        }
    }

    fun setUniqueId(context: Context, attribute: Attribute) {
        try {
            userHandler.setUniqueId(context, attribute)
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { setUniqueIdTag() }
        }
    }

    fun setUserAttribute(context: Context, attribute: Attribute) {
        try {
            userHandler.setUserAttribute(context, attribute)
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { setUserAttributeTag() }
        }
    }

    /**
     * The identifiers map is passed to userHandler unchanged.
     */
    fun identifyUser(context: Context, identifiers: Map<String, Any>) {
        try {
            userHandler.identifyUser(context, identifiers)
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { identifyUserTag() }
        }
    }

    /**
     * The listener is handed to the deletion helper inside the task; if submission throws, the
     * error is only logged and this method never passes the listener on.
     */
    fun deleteUser(context: Context, listener: DeleteUserListener) {
        try {
            sdkInstance.taskHandler.submit(Task("TAG_DELETE_USER", true) {
                deleteUserTask(context, listener)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { deleteUserTag() }
        }
    }

    /**
     * resetData is forwarded unchanged to authController.logoutUser.
     */
    fun logoutUser(context: Context, resetData: Boolean) {
        try {
            sdkInstance.taskHandler.submit(Task("LOGOUT_USER", false) {
                logoutUserTask(context, resetData)
            })
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { logoutUserTag() }
        }
    }

    fun registerActivityLifecycle(application: Application) {
        // Locks on this controller, a different lock from the class-level one in
        // registerProcessLifecycleObserver, so the two registrations do not block each other.
        synchronized(this) {
            sdkInstance.logger.log { registerActivityLifecycleTag() }
            if (activityLifecycleCallbacks == null) {
                sdkInstance.logger.log { registeringActivityObserverTag() }
                activityLifecycleCallbacks =
                    ActivityLifecycleHandler(sdkInstance, lifecycleObserver)
                // From now on, the application reports every activity's callbacks to the handler,
                // which shares lifecycleObserver.
                application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks)
            } else {
                sdkInstance.logger.log { activityObserverRegisteredTag() }
            }
        }
    }

    fun registerProcessLifecycleObserver(context: Context) {
        // The class object is the lock, so the check and assignment are serialized across all
        // CoreController instances, not just this one.
        synchronized(CoreController::class.java) {
            try {
                sdkInstance.logger.log { registerProcessObserverTag() }
                if (processLifecycleObserver != null) {
                    sdkInstance.logger.log { processObserverAlreadyRegisteredTag() }
                    // Returning inside synchronized still releases the lock.
                    return
                }
                // The field is set before the observer is added, so a later call treats it as
                // registered even while the main-thread add is still pending.
                processLifecycleObserver = ProcessLifecycleObserver(context.applicationContext, sdkInstance)
                // The androidx Lifecycle requires addObserver to be called on the main thread, so
                // off-main callers post the work there.
                if (isMainThread()) {
                    addProcessLifecycleObserver()
                } else {
                    sdkInstance.logger.log { processObserverMainThreadTag() }
                    // The posted work runs later, after this lock is released, and reads
                    // processLifecycleObserver again when it runs.
                    runOnMainThread(::addProcessObserverTask)
                }
            } catch (e: Throwable) {
                sdkInstance.logger.log(
                    Logger.LOG_LEVEL_ERROR,
                    e
                ) { registerProcessObserverErrorTag() }
            }
        }
    }

    private fun addProcessObserverTask() {
        addProcessLifecycleObserver()
    }

    /**
     * A no-op while processLifecycleObserver is null; any failure in adding the observer is logged
     * rather than thrown.
     */
    fun addProcessLifecycleObserver() {
        try {
            val observer = processLifecycleObserver ?: return
            ProcessLifecycleOwner.get().lifecycle
                .addObserver(observer)
        } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { addObserverTag() }
        }
    }

    private fun logoutUserTask(context: Context, resetData: Boolean) {
        authController.logoutUser(context, resetData)
    }
    private fun appOpenTask(context: Context) {
        appStateHandler.onAppOpen(context)
    }
    private fun appCloseTask(context: Context) {
        appStateHandler.onAppClose(context)
    }
    /**
     * A new ConfigSyncer is created for each sync run.
     */
    private fun syncConfigTask(context: Context) {
        ConfigSyncer().syncConfig(context, sdkInstance)
    }
    private fun identifyUserTag(): String = "${tag} identifyUser() : "
    private fun logoutUserTag(): String = "${tag} logoutUser() : "
    private fun deleteUserTag() = "${tag} deleteUser() : "
    /**
     * Uses the application context, because the task may run after the caller's context is gone.
     */
    private fun deleteUserTask(context: Context, deleteUserListener: DeleteUserListener){
            DataManager.deletionHelper(sdkInstance)
                .deleteUser(context.applicationContext, deleteUserListener)
    }

    private fun trackEventTag(): String {
        return "$tag trackEvent() : "
    }

    private fun setUserAttributeTag(): String {
        return "$tag setUserAttribute() : "
    }

    private fun setAliasTag(): String {
        return "$tag setAlias() : "
    }

    private fun setUniqueIdTag(): String {
        return "$tag setUniqueId() : "
    }

    private fun trackAppStatusTag(): String {
        return "$tag trackAppStatus() : "
    }

    private fun registerActivityLifecycleTag(): String {
        return "$tag registerActivityLifecycle() : "
    }

    private fun activityObserverRegisteredTag(): String {
        return "$tag registerActivityLifecycle() : Observer registered"
    }

    private fun registeringActivityObserverTag(): String {
        return "$tag registerActivityLifecycle() : Registering observer."
    }

    private fun processObserverAlreadyRegisteredTag(): String {
        return "$tag registerProcessLifecycleObserver() : Observer already registered."
    }

    private fun processObserverMainThreadTag(): String {
        return "$tag registerProcessLifecycleObserver() : Moving to main thread to register."
    }

    private fun registerProcessObserverErrorTag(): String {
        return "$tag registerProcessLifecycleObserver() : "
    }

    private fun syncConfigTag(): String {
        return "$tag syncConfig() : "
    }

    /**
     * Returns the same text as syncConfigTag; only the error level set by the caller tells the two
     * log lines apart.
     */
    private fun syncConfigErrorTag(): String {
        return "$tag syncConfig() : "
    }

    private fun registerProcessObserverTag(): String {
        return "$tag registerProcessLifecycleObserver() : "
    }
    private fun addObserverTag(): String {
        return "$tag addObserver() : "
    }

}
