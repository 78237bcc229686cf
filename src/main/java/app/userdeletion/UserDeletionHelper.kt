/*
 * Sends a POST to core/user/delete carrying the unique id and query params. Local user data is
 * cleared through AuthController only after a SuccessResponse. The outcome is then passed to the
 * DeleteUserListener together with the account meta.
 */
package app.userdeletion

import android.content.Context
import core.AuthController
import core.api.ApiRequestFactory
import core.logger.Logger
import core.model.SdkInstance
import core.rest.HttpMethod
import core.rest.ResponseHandler
import core.rest.SuccessResponse
import listeners.DeleteUserListener
import org.json.JSONObject
import utils.JsonUtils

/**
 * Asks the backend to delete the current user; local user data goes only once it has.
 */
internal class UserDeletionHelper(private val sdkInstance: SdkInstance) {

    private val tag = "Core_UserDeletionHelper"

    fun deleteUser(context: Context, listener: DeleteUserListener) {
        val isSuccess = try {
            val appContext = ApiRequestFactory.getAppContext(context, sdkInstance)
            val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance).appendEncodedPath("core/user/delete").build()
            val request = ApiRequestFactory.getRequestBuilder(uri, HttpMethod.POST, sdkInstance, appContext.authCode, emptyMap())
                .addBody(JSONObject().put("unique_id", appContext.uniqueId).put("query_params", appContext.queryParams.json))
                .build()
            (ResponseHandler(request, sdkInstance).execute() is SuccessResponse).also {
                // When the request fails, the local data stays, so the device keeps the user while
                // the backend still has them.
                if (it) AuthController(sdkInstance).clearUserData(context)
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag deleteUser() : " }
            false
        }
        sdkInstance.logger.log { "$tag deleteUser() : success: $isSuccess" }
        // This runs after the try/catch, so the listener hears about both success and failure.
        listener.onResult(UserDeletionData(JsonUtils.getAccountMeta(sdkInstance), isSuccess))
    }
}
