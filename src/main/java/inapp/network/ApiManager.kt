/*
 * Builds and sends the in-app campaign HTTP calls: each public method assembles a URI from the SDK
 * base URI plus a fixed path and query parameters taken from its request, asks
 * RequestPayloadBuilder for a kotlinx JSON body, wraps both in a request from ApiRequestFactory
 * carrying the request's auth code and the shared interceptor map, and runs it through
 * ResponseHandler. The resulting ApiResponse is returned unparsed, and ResponseParser turns it
 * into an ApiResult. Between calls no state is kept beyond the SDK instance and interceptor map
 * given at construction, and an exception thrown anywhere on the way is logged and replaced by
 * ErrorResponse(-100, "").
 */
package inapp.network

import android.net.Uri
import core.api.AppContext
import core.logger.Logger
import core.model.DeviceType
import core.model.SdkInstance
import entities.CampaignRequest
import entities.CampaignsRequest
import entities.RequestMeta
import entities.StatsRequest
import entities.TestEventsRequest
import inapp.repository.CampaignRepository
import core.api.ApiRequestFactory
import core.rest.ApiResponse
import core.rest.ErrorResponse
import core.rest.HttpMethod
import core.rest.ResponseHandler
import org.json.JSONObject
import policy.RequestPolicy

/**
 * Responsible for making API request to server based on the parameters passed.
 */
internal class ApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, Any>
) {

  /**
   * Prefix of every log message built by the private message helpers at the end of the class.
   */
  private val logTag = "InApp_9.4.0_ApiManager"

  /**
   * Fetches one test campaign by id, so for campaignId abc the path ends in
   * v3/campaigns/inapp/test/abc. appendEncodedPath inserts the id without encoding it, while
   * Uri.Builder percent-encodes the query parameters. inapp_ver comes from the repository
   * constant, not from the request.
   */
  fun fetchTestCampaign(request: CampaignRequest): ApiResponse {
    return try {
      val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
          .appendEncodedPath("v3/campaigns/inapp/")
          .appendEncodedPath("test")
          .appendEncodedPath(request.campaignId)
          .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
          .appendQueryParameter("os", request.platformInfo.osName)
          .appendQueryParameter("unique_id", request.uniqueId)
          .appendQueryParameter("inapp_ver", CampaignRepository.INAPP_VERSION)
      // The helpers mutate the same builder, so they must run before uri.build() is called below.
      appendDeviceType(uri, request.deviceType)
      appendOsType(uri, request)
      // This body carries only the identifiers and is an empty object when there are none.
      val payload = RequestPayloadBuilder().buildTestCampaignBody(request)
      // The kotlinx JsonObject is rendered to text and reparsed into an org.json JSONObject
      // because addBody takes the latter.
      return ApiRequestFactory.getRequestBuilder(
          uri = uri.build(),
          method = HttpMethod.POST,
          instance = sdkInstance,
          authCode = request.authCode,
          interceptorRequestHandlers = interceptorRequestHandlers
      )
          .addBody(JSONObject(payload.toString()))
          .build()
          .let { webRequest -> ResponseHandler(webRequest, sdkInstance).execute() }
    } catch (e: Throwable) {
      // Anything thrown while building, serialising or executing ends here, and code -100 with an
      // empty body is the value that ResponseParser maps to its no-connection message.
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { testCampaignErrorMessage() }
      ErrorResponse(-100, "")
    }
  }

  /**
   * Requests live campaign metadata. Unlike the per-campaign calls, it takes inapp_ver from the
   * request and adds push_opt_in_status, and its body (query params, optional test data, session
   * attributes, identifiers) comes from buildCampaignMetaBody.
   */
  fun fetchCampaignMeta(request: RequestMeta): ApiResponse {
    return try {
      val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
          .appendEncodedPath("v3/campaigns/inapp/")
          .appendEncodedPath("live")
          .appendQueryParameter("unique_id", request.uniqueId)
          .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
          .appendQueryParameter("os", request.platformInfo.osName)
          .appendQueryParameter("inapp_ver", request.inAppVersion)
          .appendQueryParameter("push_opt_in_status", request.pushOptInStatus.toString())
      appendDeviceType(uri, request.deviceType)
      appendOsType(uri, request)
      val payload = RequestPayloadBuilder().buildCampaignMetaBody(request)
      return ApiRequestFactory.getRequestBuilder(
          uri = uri.build(),
          method = HttpMethod.POST,
          instance = sdkInstance,
          authCode = request.authCode,
          interceptorRequestHandlers = interceptorRequestHandlers
      )
          .addBody(JSONObject(payload.toString()))
          .build()
          .let { webRequest -> ResponseHandler(webRequest, sdkInstance).execute() }
    } catch (e: Throwable) {
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignMetaErrorMessage() }
      ErrorResponse(-100, "")
    }
  }

  /**
   * Fetches one live campaign at v3/campaigns/inapp/live/<campaignId>, with the same query
   * parameters as the meta call except push_opt_in_status.
   */
  fun fetchCampaignPayload(request: CampaignRequest): ApiResponse {
    return try {
      val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
          .appendEncodedPath("v3/campaigns/inapp/")
          .appendEncodedPath("live")
          .appendEncodedPath(request.campaignId)
          .appendQueryParameter("unique_id", request.uniqueId)
          .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
          .appendQueryParameter("os", request.platformInfo.osName)
          .appendQueryParameter("inapp_ver", CampaignRepository.INAPP_VERSION)
      appendDeviceType(uri, request.deviceType)
      appendOsType(uri, request)
      val payload = RequestPayloadBuilder().buildCampaignPayloadBody(request)
      return ApiRequestFactory.getRequestBuilder(
          uri = uri.build(),
          method = HttpMethod.POST,
          instance = sdkInstance,
          authCode = request.authCode,
          interceptorRequestHandlers = interceptorRequestHandlers
      )
          .addBody(JSONObject(payload.toString()))
          .build()
          .let { webRequest -> ResponseHandler(webRequest, sdkInstance).execute() }
    } catch (e: Throwable) {
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignPayloadErrorMessage() }
      ErrorResponse(-100, "")
    }
  }

  /**
   * Fetches several live campaigns in one call from live/templates; which campaigns are meant is
   * set by the campaigns list in the body, not by the path.
   */
  fun fetchCampaignsPayload(request: CampaignsRequest): ApiResponse {
    return try {
      val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
          .appendEncodedPath("v3/campaigns/inapp/")
          .appendEncodedPath("live")
          .appendEncodedPath("templates")
          .appendQueryParameter("unique_id", request.uniqueId)
          .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
          .appendQueryParameter("os", request.platformInfo.osName)
          .appendQueryParameter("inapp_ver", CampaignRepository.INAPP_VERSION)
      appendDeviceType(uri, request.deviceType)
      appendOsType(uri, request)
      val payload = RequestPayloadBuilder().buildCampaignsPayloadBody(request)
      return ApiRequestFactory.getRequestBuilder(
          uri = uri.build(),
          method = HttpMethod.POST,
          instance = sdkInstance,
          authCode = request.authCode,
          interceptorRequestHandlers = interceptorRequestHandlers
      )
          .addBody(JSONObject(payload.toString()))
          .build()
          .let { webRequest -> ResponseHandler(webRequest, sdkInstance).execute() }
    } catch (e: Throwable) {
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignsPayloadErrorMessage() }
      ErrorResponse(-100, "")
    }
  }

  /**
   * Uploads test in-app events with no query parameters, device type or OS type. The kotlinx body
   * goes through addSerializedBody without the JSONObject round trip, the default request policy
   * is set, and the batch id travels in the MOE-INAPP-BATCH-ID header.
   */
  fun uploadTestInAppEvents(request: TestEventsRequest): ApiResponse {
    return try {
      sdkInstance.logger.log { testEventsUploadMessage() }
      // The single string "test/events" still yields two path segments because appendEncodedPath
      // leaves the slash unencoded.
      val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
          .appendEncodedPath("v3/campaigns/inapp/")
          .appendEncodedPath("test/events")
          .build()
      return ApiRequestFactory.getRequestBuilder(
          uri = uri,
          method = HttpMethod.POST,
          instance = sdkInstance,
          authCode = request.authCode,
          interceptorRequestHandlers = interceptorRequestHandlers
      )
          .addSerializedBody(RequestPayloadBuilder().buildTestEventsBody(request))
          .setPolicy(RequestPolicy.defaultPolicy())
          .addHeader("MOE-INAPP-BATCH-ID", request.batchId)
          .build()
          .let { webRequest -> ResponseHandler(webRequest, sdkInstance).execute() }
    } catch (e: Throwable) {
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { testEventsUploadErrorMessage() }
      ErrorResponse(-100, "")
    }
  }

  /**
   * Uploads in-app stats, tagging the request with the stat's batch id header as the test-event
   * upload does. The request comes from createRequestBuilder with an extra true argument rather
   * than getRequestBuilder, and no device type is appended.
   */
  fun uploadStats(request: StatsRequest): ApiResponse {
    return try {
      sdkInstance.logger.log { uploadStatsMessage(request) }
      // Example: a stat with version 2 posts to v3/campaigns/inapp/live/v2/stats, while version 1,
      // 3 or any other value posts to v3/campaigns/inapp/live/stats.
      val endPoint =
          if (request.stat.version == 2) "live/v2/stats" else "live/stats"
      val uri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
          .appendEncodedPath("v3/campaigns/inapp/")
          .appendEncodedPath(endPoint)
          .appendQueryParameter("sdk_ver", request.sdkVersion.toString())
          .appendQueryParameter("os", request.platformInfo.osName)
          .appendQueryParameter("unique_id", request.uniqueId)
          .appendQueryParameter("inapp_ver", request.inAppVersion)
      appendOsType(uri, request)
      val payload = RequestPayloadBuilder().buildStatsBody(request).toString()
      return ApiRequestFactory.createRequestBuilder(
          uri = uri.build(),
          method = HttpMethod.POST,
          instance = sdkInstance,
          authCode = request.authCode,
          interceptorRequestHandlers = interceptorRequestHandlers,
          true
      )
          .addBody(JSONObject(payload))
          .addHeader("MOE-INAPP-BATCH-ID", request.stat.batchId)
          .build().let { webRequest -> ResponseHandler(webRequest, sdkInstance).execute() }
    } catch (e: Throwable) {
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { uploadStatsErrorMessage() }
      ErrorResponse(-100, "")
    }
  }

  /**
   * Adds device_type, taken from the enum's toString(), for every device type except TV; a TV
   * request carries no device_type parameter.
   */
  private fun appendDeviceType(uri: Uri.Builder, deviceType: DeviceType) {
    // not appending device type if on tv.
    if (deviceType != DeviceType.TV) {
      sdkInstance.logger.log { deviceTypeAppendMessage(deviceType) }
      uri.appendQueryParameter("device_type", deviceType.toString())
    }
  }

  /**
   * Adds moe_os_type only when platformInfo.osType is non-null; when it is null the builder is
   * left unchanged and nothing is logged.
   */
  private fun appendOsType(uri: Uri.Builder, appContext: AppContext) {
    appContext.platformInfo.osType?.let {
      sdkInstance.logger.log { osTypeAppendMessage(it) }
      uri.appendQueryParameter(
          "moe_os_type",
          appContext.platformInfo.osType
      )
    }
  }

  private fun testEventsUploadMessage() =
      "$logTag uploadTestInAppEvents(): Uploading Test InApp Events"

  /**
   * Error messages hold only the tag and method name, and the detail comes from the exception
   * passed to log alongside them.
   */
  private fun testEventsUploadErrorMessage() = "$logTag uploadTestInAppEvents() : "

  private fun deviceTypeAppendMessage(deviceType: DeviceType) =
      "$logTag appendDeviceTypeIfRequired(): Appending Device Type - $deviceType to the request"

  private fun osTypeAppendMessage(osType: String) =
      "$logTag appendOSTypeIfRequired(): Appending OS Type - $osType to the request"

  private fun uploadStatsMessage(statsRequest: StatsRequest) =
      "$logTag uploadStats() : ${statsRequest.stat.stats}"

  private fun uploadStatsErrorMessage() = "$logTag uploadStats() : "

  private fun campaignMetaErrorMessage() = "$logTag fetchCampaignMeta() : "

  private fun campaignPayloadErrorMessage() = "$logTag fetchCampaignPayload() : "

  private fun campaignsPayloadErrorMessage() = "$logTag fetchCampaignsPayload() : "

  private fun testCampaignErrorMessage() = "$logTag fetchTestCampaign() : "
}
