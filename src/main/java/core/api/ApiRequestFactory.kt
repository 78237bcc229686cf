/*
 * Builds the parts of a backend request for an SDK instance. The base URI comes from the
 * configured data center. The request builder carries the app id, an optional bearer token and an
 * optional identity flag. The app context holds the user id and default query parameters.
 * getRequestBuilder is createRequestBuilder with the identity header turned off. Each call reads
 * the instance's init config again, and nothing is cached between calls.
 */
package core.api

import android.content.Context
import android.net.Uri
import core.DataManager
import core.SdkConfigUtils
import core.model.SdkInstance
import core.rest.HttpMethod
import core.rest.RequestBuilder
import org.json.JSONObject
import utils.JsonUtils
import utils.TimeUtils

object ApiRequestFactory {

    /**
     * The backend's base URI: a configured URL with a scheme is used as given; a bare host gets
     * https.
     */
    fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder {
        val config = sdkInstance.initConfig
        val base = SdkConfigUtils.getBaseUrl(config.dataCenter, config.isDebug, config.dataCenterConfig)
        // A value without "://" gets https prefixed. One that already has a scheme, even http, is
        // parsed unchanged.
        return Uri.parse(if (base.contains("://")) base else "https://$base").buildUpon()
    }

    fun getRequestBuilder(
        uri: Uri,
        method: HttpMethod,
        instance: SdkInstance,
        authCode: String?,
        interceptorRequestHandlers: Map<String, Any>
    ): RequestBuilder = createRequestBuilder(uri, method, instance, authCode, interceptorRequestHandlers, false)

    fun createRequestBuilder(
        uri: Uri,
        method: HttpMethod,
        instance: SdkInstance,
        authCode: String?,
        interceptorRequestHandlers: Map<String, Any>,
        isIdentityRequired: Boolean
    ): RequestBuilder {
        val builder = RequestBuilder(uri, method)
            .addHeader("MOE-APP-ID", instance.initConfig.appId)
        // With a null auth code, no Authorization header is added.
        authCode?.let { builder.addHeader("Authorization", "Bearer $it") }
        // When the flag is false, the header is left out rather than sent as false.
        if (isIdentityRequired) builder.addHeader("MOE-IDENTITY-REQUIRED", "true")
        return builder
    }

    /**
     * The context is not read; only the app id is used.
     */
    fun getAccountDetails(context: Context, sdkInstance: SdkInstance): AccountDetails =
        AccountDetails(sdkInstance.initConfig.appId)

    /**
     * The current user id (else the kept device id), the SDK and platform, and the default query
     * parameters of a request.
     */
    fun getAppContext(context: Context, sdkInstance: SdkInstance): AppContext {
        val uniqueId = DataManager.userState(context, sdkInstance).getUniqueId()
        val deviceType = JsonUtils.getDeviceType(context)
        val sdkVersion = TimeUtils.getSdkVersion()
        val queryParams = JSONObject().put("app_id", sdkInstance.initConfig.appId).put("unique_id", uniqueId)
            .put("os", "ANDROID").put("sdk_ver", sdkVersion).put("device_type", deviceType.name)
        // The os type and auth code are null here. The query params repeat the unique id, SDK
        // version and device type name.
        return AppContext(uniqueId, sdkVersion, PlatformInfo("ANDROID", null), deviceType, null, RequestQueryParams(queryParams))
    }
}
