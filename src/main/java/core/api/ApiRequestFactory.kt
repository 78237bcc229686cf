package core.api

import android.content.Context
import android.net.Uri
import core.SdkConfigUtils
import core.model.SdkInstance
import core.rest.HttpMethod
import core.rest.RequestBuilder

object ApiRequestFactory {

    /**
     * The backend's base URI: a configured URL with a scheme is used as given; a bare host gets
     * https.
     */
    fun getBaseUriBuilder(sdkInstance: SdkInstance): Uri.Builder {
        val config = sdkInstance.initConfig
        val base = SdkConfigUtils.getBaseUrl(config.dataCenter, config.isDebug, config.dataCenterConfig)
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
            .addHeader("MOE-APPKEY", instance.initConfig.appId)
        authCode?.let { builder.addHeader("Authorization", "Bearer $it") }
        if (isIdentityRequired) builder.addHeader("MOE-IDENTITY-REQUIRED", "true")
        return builder
    }

    fun getAccountDetails(context: Context, sdkInstance: SdkInstance): AccountDetails =
        AccountDetails(sdkInstance.initConfig.appId)

    fun getAppContext(context: Context, sdkInstance: SdkInstance): AppContext =
        TODO("core data issue")
}
