package cards.api

import core.model.ApiResult
import core.model.SdkInstance
import cards.request.CardDeleteRequest
import cards.request.CardStatsRequest
import cards.request.CardSyncRequest

/**
 * Implementation for the cards API
 * */
internal class CardsRemoteDataSource(
    private val apiManager: CardsApiManager,
    private val sdkInstance: SdkInstance
) : CardsRemoteSource {

    /**
     * The parser logs through the same logger as this SDK instance.
     */
    private val responseParser = CardsResponseParser(sdkInstance.logger)

    /**
     * Sync cards data with remote server
     */
    override fun sendSyncRequest(requestData: CardSyncRequest): ApiResult {
        // apiManager maps every failure to ErrorResponse, and the parser maps that to ApiFailure,
        // so these calls return a result instead of throwing.
        val response = apiManager.syncCards(requestData)
        return responseParser.parseSyncResponse(response)
    }

    /**
     * Delete cards data with remote server
     */
    override fun deleteCards(requestData: CardDeleteRequest): ApiResult {
        val response = apiManager.deleteCards(requestData)
        return responseParser.parseDeleteResponse(response)
    }

    /**
     * Sync stats data with remote server
     */
    override fun sendStatsRequest(requestData: CardStatsRequest): ApiResult {
        val response = apiManager.syncStats(requestData)
        return responseParser.parseStatsResponse(response)
    }
}
