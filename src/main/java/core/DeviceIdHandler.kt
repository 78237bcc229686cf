/*
 * Schedules a device-id task on the SDK task handler and logs around it. getDeviceId only
 * delegates to postDeviceIdTask.
 */
package core

import android.content.Context
import core.logger.Logger
import core.model.SdkInstance
import executor.Task

internal class DeviceIdHandler(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {

    private val tag = "Core_MoEngageDeviceIdHandler"

    fun getDeviceId() {
        postDeviceIdTask()
    }

    /**
     * Logs the request first, then submits. If building or submitting the task throws, the error
     * is logged and the caller gets no exception.
     */
    fun postDeviceIdTask() {
        sdkInstance.logger.log { getDeviceIdTag() }
        try {
            // The task carries the name TAG_GET_DEVICE_ID. Any exception thrown inside its body is
            // caught and logged.
            val localTask = Task("TAG_GET_DEVICE_ID", true) {
                try {
                    // The task does no work of its own; only a failure is logged.
                } catch (e: Throwable) {
                    sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { getCurrentUserIdTag() }
                }
            }
            sdkInstance.taskHandler.submit(localTask)
        } catch (e: Throwable) {
            sdkInstance.logger.log(
                Logger.LOG_LEVEL_ERROR,
                e
            ) { getCurrentUserIdErrorTag() }
        }
    }

    private fun getDeviceIdTag(): String {
        return "$tag getDeviceId(): will get the device id."
    }

    private fun getCurrentUserIdTag(): String {
        return "$tag getCurrentUserId(): "
    }

    private fun getCurrentUserIdErrorTag(): String {
        return "$tag getCurrentUserId(): "
    }

}
