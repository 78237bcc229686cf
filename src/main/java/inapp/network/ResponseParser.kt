/*
 * Turns ApiResponse values from ApiManager into ApiResult values, and raw sync JSON into
 * SyncResponseData. An error response becomes ApiFailure, holding either a CampaignErrorInfo with
 * code and body or a user-facing message chosen from the status code. A success body is parsed as
 * JSON and handed to CampaignItemParser or CampaignPayloadParser. The campaign list,
 * single-campaign and meta parsers catch parse failures and log them, while parseSyncResponse,
 * parseSyncResponseBody, parseCampaignPayloadResponse and parseJsonResponse let JSON errors reach
 * the caller.
 */
package inapp.network

import core.logger.Logger
import core.model.ApiFailure
import core.model.ApiResult
import core.model.ApiSuccess
import core.model.SdkInstance
import entities.CampaignErrorInfo
import entities.SyncResponseData
import core.rest.ApiResponse
import core.rest.ErrorResponse
import core.rest.SuccessResponse
import inapp.model.CampaignPayload
import inapp.model.enums.CampaignType
import org.json.JSONObject
import parsers.CampaignItemParser
import utils.JsonUtils

/**
 * Parser class responsible for parsing the API responses.
 */
internal class ResponseParser(private val sdkInstance: SdkInstance) {

  private val logTag = "InApp_9.4.0_Parser"

  /**
   * Reads the campaigns array leniently: a missing key, an empty array or a failure reading the
   * array all give an empty list. Each item that fails to parse is logged and skipped, so one bad
   * campaign does not drop the rest; for example, three items with the middle one malformed yield
   * a list of two.
   */
  fun campaignsFromResponse(responseJson: JSONObject): List<CampaignPayload> {
    return try {
      if (responseJson.has("campaigns")) {
        val campaignsArray = responseJson.getJSONArray("campaigns")
        if (campaignsArray.length() == 0) {
          emptyList()
        } else {
          JsonUtils.logJsonArray(logTag, campaignsArray)
          val campaigns = mutableListOf<CampaignPayload>()
          val parser = CampaignItemParser()
          for (i in 0 until campaignsArray.length()) {
            try {
              campaigns.add(parser.campaignFromJson(campaignsArray.getJSONObject(i)))
            } catch (e: Throwable) {
              sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignItemParseMessage() }
            }
          }
          campaigns
        }
      } else {
        emptyList()
      }
    } catch (e: Throwable) {
      sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignsParseMessage() }
      emptyList()
    }
  }

  /**
   * CampaignErrorInfo gets false for an error response and true when a 200 body could not be
   * parsed, and it keeps the raw body in both cases.
   */
  fun parseCampaignResponse(response: ApiResponse): ApiResult {
    return when (response) {
      is ErrorResponse -> ApiFailure(CampaignErrorInfo(response.code, response.body, false))
      is SuccessResponse -> try {
        parseCampaign(JSONObject(response.data))
      } catch (e: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignFromResponseMessage() }
        ApiFailure(CampaignErrorInfo(200, response.data, true))
      }
    }
  }

  /**
   * Payloads of live/templates. Like campaignsFromResponse, a malformed item is logged and skipped.
   */
  fun parseCampaignsResponse(response: ApiResponse): ApiResult {
    return when (response) {
      is ErrorResponse -> ApiFailure(CampaignErrorInfo(response.code, response.body, false))
      is SuccessResponse -> try {
        val campaignsArray = JSONObject(response.data).getJSONArray("campaigns")
        val campaigns = mutableListOf<CampaignPayload>()
        for (i in 0 until campaignsArray.length()) {
          try {
            // parseCampaign returns an ApiSuccess wrapper, and its result is cast back to
            // CampaignPayload; a failed cast is caught below like any other item error.
            campaigns.add(parseCampaign(campaignsArray.getJSONObject(i)).result as CampaignPayload)
          } catch (e: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignItemParseMessage() }
          }
        }
        ApiSuccess(campaigns)
      } catch (e: Throwable) {
        sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignFromResponseMessage() }
        ApiFailure(CampaignErrorInfo(200, response.data, true))
      }
    }
  }

  fun parseCampaignMetaResponse(response: ApiResponse): ApiResult {
    return when (response) {
      is ErrorResponse -> {
        // -100 is checked first and 5xx next, and every other code, 4xx included, falls back to
        // the same no-connection message as -100.
        when (response.code) {
          -100 -> {
            ApiFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
          in 500..599 -> {
            ApiFailure("Could not reach Contoso Server.\n Please try again or contact Contoso Support.")
          }
          else -> {
            ApiFailure("No Internet Connection.\n Please connect to internet and try again.")
          }
        }
      }
      is SuccessResponse -> {
        try {
          val responseJson = JSONObject(response.data)
          val campaignMeta = CampaignPayloadParser().campaignMetaFromJson(responseJson)
          ApiSuccess(result = campaignMeta)
        } catch (e: Throwable) {
          sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { campaignsParseErrorMessage() }
          ApiFailure(CampaignErrorInfo(200, response.data, true))
        }
      }
    }
  }

  /**
   * sync_interval defaults to -1 when absent, while a missing or non-numeric min_delay_btw_inapps
   * makes getLong throw out of this method. Campaign parsing itself does not throw here because
   * campaignsFromResponse catches everything.
   */
  fun parseSyncResponse(responseJson: JSONObject): SyncResponseData {
    return SyncResponseData(
        campaigns = campaignsFromResponse(responseJson),
        syncInterval = responseJson.optLong("sync_interval", -1),
        minDelayBetweenInApps = responseJson.getLong("min_delay_btw_inapps")
    )
  }

  private fun parseCampaign(obj: JSONObject): ApiSuccess {
    val campaignPayloadParser = CampaignPayloadParser()
    // valueOf needs inapp_type to match an enum constant name exactly; any other string throws
    // IllegalArgumentException, and a missing key throws JSONException, both left to the caller.
    val result = when (CampaignType.valueOf(obj.getString("inapp_type"))) {
      CampaignType.HTML -> campaignPayloadParser.htmlCampaignFromJson(obj)
      CampaignType.NATIVE -> campaignPayloadParser.nativeCampaignFromJson(obj)
    }
    return ApiSuccess(result)
  }

  private fun campaignFromResponseMessage() = "$logTag campaignFromResponse() : "

  private fun campaignsParseMessage() = "$logTag campaignsFromResponse() : "

  private fun campaignItemParseMessage() = "$logTag campaignsFromResponse() : "

  private fun campaignsParseErrorMessage() = "$logTag campaignsFromResponse() : "

  fun parseSyncResponseBody(response: ApiResponse): ApiResult {
    return when (response) {
      is ErrorResponse -> {
        ApiFailure()
      }
      is SuccessResponse -> {
        // There is no try here, so an unparsable body or a missing min_delay_btw_inapps throws to
        // the caller instead of giving ApiFailure.
        ApiSuccess(parseSyncResponse(JSONObject(response.data)))
      }
    }
  }

  /**
   * Only the response kind matters: a success body is ignored, and an error's code and body are
   * dropped.
   */
  fun parseBooleanResponse(response: ApiResponse): ApiResult {
    return when (response) {
      is SuccessResponse -> {
        ApiSuccess(true)
      }
      is ErrorResponse -> {
        ApiFailure()
      }
    }
  }

  fun parseCampaignPayloadResponse(response: ApiResponse): ApiResult {
    return when (response) {
      is ErrorResponse -> when (response.code) {
        -100 -> {
          ApiFailure("No Internet Connection.\n Please connect to internet and try again.")
        }
        in 500..599 -> {
          ApiFailure("Could not reach Contoso Server.\n Please try again or contact Contoso Support.")
        }
        in 400..499 -> {
          ApiFailure(JSONObject(response.body).getString("description"))
        }
        else -> {
          ApiFailure("No Internet Connection.\n Please connect to internet and try again.")
        }
      }
      is SuccessResponse -> {
        parseCampaign(JSONObject(response.data))
      }
    }
  }

  /**
   * Uses the same code-to-message mapping as parseCampaignMetaResponse, but a success returns the
   * whole body as a JSONObject for the caller to read.
   */
  fun parseJsonResponse(response: ApiResponse): ApiResult {
    return when (response) {
      is ErrorResponse -> when (response.code) {
        -100 -> {
          ApiFailure("No Internet Connection.\n Please connect to internet and try again.")
        }
        in 500..599 -> {
          ApiFailure("Could not reach Contoso Server.\n Please try again or contact Contoso Support.")
        }
        else -> {
          ApiFailure("No Internet Connection.\n Please connect to internet and try again.")
        }
      }
      is SuccessResponse -> {
        ApiSuccess(JSONObject(response.data))
      }
    }
  }
}
