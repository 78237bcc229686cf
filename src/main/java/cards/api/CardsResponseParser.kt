/*
 * Converts the ApiResponse returned by CardsApiManager into an ApiResult. Delete and stats
 * responses only distinguish success from error, and any response body is ignored. A sync success
 * is parsed from the "data" object of its JSON body into CardSyncData. Any exception during sync
 * parsing, such as invalid JSON or a missing required key, is logged and reported as ApiFailure.
 */
package cards.api

import app.model.AccessibilityData
import cards.model.CardSyncData
import app.cards.parser.CampaignStateParser
import app.cards.parser.CardParser
import core.model.ApiFailure
import core.model.ApiResult
import core.model.ApiSuccess
import core.logger.Logger
import cards.model.enums.CardCategory
import core.utils.toStringSet
import core.rest.ApiResponse
import core.rest.ErrorResponse
import core.rest.SuccessResponse
import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Network response parser contract for Cards module
 * */
internal class CardsResponseParser(
    private val logger: Logger
) {

    private val tag = "CardsCore_3.1.3_ResponseParser"

    /**
     * Parses delete response and returns Result
     */
    fun parseDeleteResponse(response: ApiResponse): ApiResult {
        // The when has no else branch, so the compiler requires that SuccessResponse and
        // ErrorResponse cover every ApiResponse.
        return when (response) {
            is SuccessResponse -> {
                ApiSuccess(true)
            }

            is ErrorResponse -> {
                ApiFailure()
            }
        }
    }

    /**
     * Parses stats response and returns Result
     */
    fun parseStatsResponse(response: ApiResponse): ApiResult {
        return when (response) {
            is SuccessResponse -> {
                ApiSuccess(true)
            }

            is ErrorResponse -> {
                ApiFailure()
            }
        }
    }

    /**
     * Parses sync response and returns Result
     */
    fun parseSyncResponse(
        response: ApiResponse
    ): ApiResult {
        // The try wraps the whole when, so any parse exception in the success branch ends as
        // ApiFailure instead of propagating.
        try {
            return when (response) {
                is ErrorResponse -> {
                    ApiFailure()
                }

                is SuccessResponse -> {
                    // response.data is parsed as a JSON string, and getJSONObject throws
                    // JSONException if "data" is missing or is not an object.
                    val data = JSONObject(response.data).getJSONObject("data")

                    val cardParser = CardParser(logger)
                    // card_categories, sync_intervals, deleted_card_ids and cards are read with
                    // get* and are therefore required. show_all_tab and accessibility are optional
                    // and fall back to defaults.
                    val categoryArray = data.getJSONArray("card_categories")
                    val syncIntervals = CampaignStateParser.parseSyncInterval(
                        data.getJSONObject("sync_intervals")
                    )

                    // Turning the array into a set collapses duplicate ids.
                    val blackList = data.getJSONArray("deleted_card_ids").toStringSet()
                    val cardsJsonArray = data.getJSONArray("cards")
                    val campaigns = cardParser.parseCardDataList(cardsJsonArray)
                    // Defaults to false when the key is absent or its value is not a boolean.
                    val showAllTab = data.optBoolean("show_all_tab", false)
                    val accessibility = parseAccessibility(data)
                    ApiSuccess(
                        CardSyncData(
                            categoriesList = categoryArray,
                            syncIntervals = syncIntervals,
                            deletedCampaigns = blackList,
                            cardList = campaigns,
                            showAllTab = showAllTab,
                            accessibilityData = accessibility)
                    )
                }
            }
        } catch (t: Throwable) {
            logger.log(Logger.LOG_LEVEL_ERROR, t) { parseSyncResponseLogTag() }
            return ApiFailure()
        }
    }

    fun parseAccessibility(data: JSONObject): Map<CardCategory, AccessibilityData> {
        // With no accessibility object, the result is an empty map.
        val accessibilityJson = data.optJSONObject("accessibility") ?: return LinkedHashMap()
        // When the accessibility object exists, the map always has all three entries. For
        // {"no_cards":{"text":"None"}}, EMPTY_STATE gets "None" and the other two entries get a
        // null contentDescription.
        return buildMap<CardCategory, AccessibilityData> {
            put(CardCategory.PIN_CARD, parseAccessibilityText(accessibilityJson, "pinned_card"))
            put(CardCategory.EMPTY_STATE, parseAccessibilityText(accessibilityJson, "no_cards"))
            put(CardCategory.LOADING_PLACE_HOLDER, parseAccessibilityText(accessibilityJson, "place_holder"))
        }
    }

    private fun parseAccessibilityText(
        accessibilityJson: JSONObject,
        key: String
    ): AccessibilityData {
        val cardDataJson = accessibilityJson.optJSONObject(key)
        return AccessibilityData(
            contentDescription = cardDataJson?.optString("text")
        )
    }

    // region Helper Methods

    private fun parseSyncResponseLogTag() = "${tag} parseSyncResponse() : "

    // endregion
}
