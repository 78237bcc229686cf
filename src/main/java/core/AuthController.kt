package core

import android.content.Context
import core.logger.Logger
import core.model.SdkInstance
import core.storage.StorageProvider
import lifecycle.AppStateHandler

/**
 * Logout: what the user tracked is sent, then the user's local data is cleared and every module
 * told; with resetData the modules also sync and reset their data for the next user.
 */
internal class AuthController(private val sdkInstance: SdkInstance) {

    private val tag = "Core_AuthController"

    fun logoutUser(context: Context, resetData: Boolean) {
        sdkInstance.logger.log { "$tag logoutUser() : resetData: $resetData" }
        try {
            AppStateHandler(sdkInstance).sendDataPoints(context)
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag logoutUser() : " }
        }
        clearUserData(context)
        if (resetData) ModuleManager.campaignManagers().forEach { it.syncAndResetData(context, sdkInstance) }
    }

    /**
     * Removes the user's data points, attributes, batches, id, identities and session; the modules
     * clear theirs.
     */
    fun clearUserData(context: Context) {
        val dbAdapter = StorageProvider.getDbAdapter(context, sdkInstance)
        listOf("DATAPOINTS", "ATTRIBUTE_CACHE", "BATCH_DATA").forEach { dbAdapter.delete(it, null) }
        DataManager.userState(context, sdkInstance).clear()
        ModuleManager.campaignManagers().forEach { it.clearData(context, sdkInstance) }
    }
}
