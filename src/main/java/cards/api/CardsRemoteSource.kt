/*
 * Three remote card calls, sync, delete and stats, each taking its own request object and
 * returning an ApiResult.
 */
package cards.api

import cards.request.CardDeleteRequest
import cards.request.CardStatsRequest
import cards.request.CardSyncRequest
import core.model.ApiResult

internal interface CardsRemoteSource {
    fun sendSyncRequest(syncRequest: CardSyncRequest): ApiResult
    fun deleteCards(deleteRequest: CardDeleteRequest): ApiResult
    fun sendStatsRequest(statsRequest: CardStatsRequest): ApiResult
}
