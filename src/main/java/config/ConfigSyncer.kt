package config

import android.content.Context
import core.DataManager
import core.api.ApiRequestFactory
import core.logger.Logger
import core.model.SdkInstance
import core.rest.ErrorResponse
import core.rest.HttpMethod
import core.rest.ResponseHandler
import core.rest.SuccessResponse
import org.json.JSONObject
import utils.syncTimestamp

/**
 * Fetches the app's remote config, stores it with the sync time and applies the sdk and account
 * switches to the instance.
 */
internal class ConfigSyncer {

    private val tag = "Core_ConfigSyncer"

    fun syncConfig(context: Context, sdkInstance: SdkInstance) {
        try {
            val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance).appendEncodedPath("core/config")
                .appendQueryParameter("app_id", sdkInstance.initConfig.appId).build()
            val request = ApiRequestFactory.getRequestBuilder(uri, HttpMethod.GET, sdkInstance, null, emptyMap()).build()
            when (val response = ResponseHandler(request, sdkInstance).execute()) {
                is SuccessResponse -> {
                    val configState = DataManager.configState(context, sdkInstance)
                    configState.storeConfig(JSONObject(response.data), syncTimestamp())
                    configState.applyTo(sdkInstance.settings)
                }
                is ErrorResponse -> sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR) { "$tag syncConfig() : failed, ${response.code} ${response.body}" }
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag syncConfig() : " }
        }
    }
}
