/*
 * Builds and sends the three cards POST calls: sync, user delete and stats. Each method appends a
 * path to the SDK base URI, gets a request builder that carries the request's auth code and the
 * interceptor handlers, attaches a JSON body, and runs the built request through ResponseHandler.
 * The sync and delete bodies come from CardsRequestBuilder, and the stats body comes from
 * serializing the request payload with kotlinx.serialization. Any throwable raised while building
 * or executing is logged at error level and turned into an ErrorResponse, so callers always get an
 * ApiResponse back rather than an exception.
 */
package cards.api

import cards.request.CardDeleteRequest
import cards.request.CardStatsRequest
import cards.request.CardSyncRequest
import core.api.ApiRequestFactory
import core.logger.Logger
import core.model.SdkInstance
import core.rest.ApiResponse
import core.rest.ErrorResponse
import core.rest.HttpMethod
import core.rest.ResponseHandler
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Thin orchestration layer over the prebuilt API helpers.
 */
internal class CardsApiManager(
    private val sdkInstance: SdkInstance,
    private val interceptorRequestHandlers: Map<String, Any>
) {

    /**
     * Prefix shared by the three private log-tag helpers at the bottom of the class.
     */
    private val tag = "CardsCore_3.1.3_ApiManager"

    fun syncCards(requestData: CardSyncRequest): ApiResponse {
        try {
            // The path is appended as already encoded, so the slashes separate segments instead of
            // being escaped, and it is resolved against the SDK's base URI.
            val requestUri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v1/cards/get")
                .build()
            // Sync uses getRequestBuilder with named arguments and, unlike delete and stats,
            // passes no isIdentityRequired flag.
            val request = ApiRequestFactory.getRequestBuilder(
                uri = requestUri,
                method = HttpMethod.POST,
                instance = sdkInstance,
                authCode = requestData.authCode,
                interceptorRequestHandlers = interceptorRequestHandlers
            )

            // Use CardsRequestBuilder to construct the request body
            val builder = CardsRequestBuilder()
            // The body must be set before build(), or the POST goes out without the sync
            // payload.
            val requestBody = builder.buildSyncRequestBody(requestData)
            request.addSerializedBody(requestBody)

            // The success or error subtype returned here is passed unchanged to
            // CardsResponseParser by CardsRemoteDataSource.
            return ResponseHandler(request.build(), sdkInstance).execute()
        } catch (t: Throwable) {
            // Catching Throwable also covers Errors, not just Exceptions, and the log tag is
            // passed as a lambda rather than as a prebuilt string.
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { syncCardsLogTag() }
            return ErrorResponse(-100, "")
        }
    }

    fun deleteCards(requestData: CardDeleteRequest): ApiResponse {
        try {
            val requestUri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v1/cards/user/delete")
                .build()
            // Delete and stats pass arguments by position and set isIdentityRequired to true.
            val request = ApiRequestFactory.createRequestBuilder(
                requestUri,
                HttpMethod.POST,
                sdkInstance,
                requestData.authCode,
                interceptorRequestHandlers,
                isIdentityRequired = true
            )

            // Use CardsRequestBuilder to construct the request body
            val builder = CardsRequestBuilder()
            val requestBody = builder.buildDeleteRequestBody(requestData)
            // The body is the kotlinx JsonObject produced by buildJsonObject.
            request.addSerializedBody(requestBody)

            return ResponseHandler(request.build(), sdkInstance).execute()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { deleteCardsLogTag() }
            return ErrorResponse(-100, "")
        }
    }

    fun syncStats(requestData: CardStatsRequest): ApiResponse {
        try {
            val requestUri = ApiRequestFactory.getBaseUriBuilder(sdkInstance)
                .appendEncodedPath("v1/cards/user")
                .build()
            val request = ApiRequestFactory.createRequestBuilder(
                requestUri,
                HttpMethod.POST,
                sdkInstance,
                requestData.authCode,
                interceptorRequestHandlers,
                isIdentityRequired = true
            )
            
            // Use kotlinx.serialization to serialize StatsPayload
            val payload = requestData.payload
            // The serializer is chosen from the static type of payload, using the default Json
            // configuration.
            val jsonElement = Json.encodeToJsonElement(payload)
            // If the payload serializes to an array or a primitive instead of an object, this cast
            // throws ClassCastException, which the catch below turns into an ErrorResponse.
            request.addSerializedBody(jsonElement as JsonObject)

            return ResponseHandler(request.build(), sdkInstance).execute()
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { syncStatsLogTag() }
            return ErrorResponse(-100, "")
        }
    }


    private fun syncCardsLogTag() = "${tag} syncCards() : "

    private fun deleteCardsLogTag() = "${tag} deleteCards() : "

    private fun syncStatsLogTag() = "${tag} syncStats() : "
}
