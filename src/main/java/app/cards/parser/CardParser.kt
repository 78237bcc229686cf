/*
 * Turns card JSON into CardPayload records, then into stored CardEntity rows, CardEntity2 views
 * and CardModel objects that carry a parsed template and CardMeta. Incoming cards go through
 * parseCardData, then toCardModel for a new card or mergeSavedCard when a saved row exists. Stored
 * rows go through toCardMeta and then toCardTemplate. Each list method keeps only the items whose
 * single-item method returned non-null. Expiry time and the show count summed over other ids are
 * worked out during each conversion from the display controls, user activity and campaign state.
 */
package app.cards.parser

import utils.JsonUtils
import utils.TimeUtils
import core.logger.Logger
import cards.model.CardEntity
import cards.model.CardEntity2
import cards.model.CardPayload
import cards.model.UserActivity
import cards.state.CampaignState
import model.CardMeta
import model.CardModel
import cards.state.CardStatus
import model.CardTemplate
import model.DisplayControls
import model.ShowTime
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.HashMap

/**
 * Errors are logged through this logger everywhere except in parseCardMeta, which builds a second
 * parser around its own logger argument.
 */
internal class CardParser(private val logger: Logger) {

    /**
     * Prefix of every log message built by the companion helpers.
     */
    private val logTag = "CardsCore_3.1.3_CardParser"

    /**
     * display_controls and campaignState are required and throw JSONException when absent.
     * deletionTime and updated_at default to -1, metaData to an empty map and campaignPayload to
     * an empty object. isPin is taken from the parsed display controls, not from its own key.
     */
    fun parseCardMeta(obj: JSONObject, logger: Logger): CardMeta {
        val parser = CardParser(logger)
        val displayControls = parser.parseDisplayControls(obj.getJSONObject("display_controls"))
        return CardMeta(
            displayControls.isPin,
            CampaignStateParser.fromJson(obj.getJSONObject("campaignState")),
            obj.optLong("deletionTime", -1),
            displayControls,
            JsonUtils.toMap(obj.optJSONObject("metaData") ?: JSONObject()),
            obj.optBoolean("isNewCard", false),
            obj.optLong("updated_at", -1),
            obj.optJSONObject("campaignPayload") ?: JSONObject()
        )
    }

    /**
     * A missing show_time gives empty start and end strings. If the object is present, both keys
     * are required and getString throws when either is absent.
     */
    fun parseShowTime(obj: JSONObject?): ShowTime {
        if (obj == null) return ShowTime(startTime = "", endTime = "")
        return ShowTime(
            startTime = obj.getString("start_time"),
            endTime = obj.getString("end_time")
        )
    }

    fun mergeSavedCard(
        cardPayload: CardPayload,
        savedCard: CardEntity,
        uniqueId: String,
    ): CardEntity {
        // The saved show count is kept, and the payload's counts for other ids are added to it.
        // Example: saved 3, payload show counts {"a":2,"b":5}, uniqueId "a" gives a total of 3 + 5
        // = 8.
        val showCount = savedCard.campaignState.showCount
        val totalShowCount = sumShowCountsExcept(showCount, cardPayload, uniqueId)
        // Clicked is sticky: if either side reports a click, the merged state is clicked.
        val isClicked = (cardPayload.userActivity.isClicked || savedCard.campaignState.isClicked)
        // The smaller of the two firstSeen values is kept.
        val firstSeen = if (savedCard.campaignState.firstSeen < cardPayload.userActivity.firstSeen)
            savedCard.campaignState.firstSeen
        else cardPayload.userActivity.firstSeen
        // As with firstSeen, the smaller firstDelivered value is kept.
        val firstDelivered =
            if (cardPayload.userActivity.firstDelivered < savedCard.campaignState.firstDelivered)
                cardPayload.userActivity.firstDelivered
            else savedCard.campaignState.firstDelivered

        // clickTime is carried over from the saved card unchanged.
        val newCampaignState =
            CampaignState(showCount, isClicked, firstSeen, firstDelivered, totalShowCount, savedCard.campaignState.clickTime)
        // Row id, isNewCard and isDeleted come from the saved card. Everything else comes from the
        // payload or is recomputed from the merged state. An unknown status or missing updated_at
        // throws here, because this method catches nothing.
        return CardEntity(
            id = savedCard.id,
            cardId = cardPayload.cardId,
            status = CardStatus.valueOf(cardPayload.json.getString("status").uppercase()),
            category = cardPayload.json.optString("category", ""),
            updatedAt = cardPayload.json.getLong("updated_at"),
            json = cardPayload.json,
            isPin = if (newCampaignState.isClicked) false else cardPayload.displayControls.isPin,
            campaignState = newCampaignState,
            deletionTime = computeExpireTime(
                cardPayload.displayControls,
                cardPayload.userActivity,
                newCampaignState
            ),
            isNewCard = savedCard.isNewCard,
            isDeleted = savedCard.isDeleted,
            priority = cardPayload.json.optInt("priority", 0)
        )
    }

    /**
     * id and display_controls are required, while user_activity may be absent. Any exception is
     * logged and turned into null, so one bad card does not stop a batch.
     */
    fun parseCardData(cardJson: JSONObject): CardPayload? {
        try {
            val cardId: String = cardJson.getString("id")
            val userActivity: UserActivity =
                parseUserActivity(cardJson.optJSONObject("user_activity"))
            val displayControls = parseDisplayControls(cardJson.getJSONObject("display_controls"))
            return CardPayload(cardId, userActivity, displayControls, cardJson)

        } catch (e: Exception) {
            logger.log(Logger.LOG_LEVEL_ERROR, e) { cardDataFromJsonTag() }
            return null
        }
    }

    /**
     * getJSONObject(i) runs outside parseCardData's try, so an element that is not an object
     * throws out of this method instead of being skipped.
     */
    fun parseCardDataList(cardsArray: JSONArray): List<CardPayload> {
        val cardPayloadList = ArrayList<CardPayload>()
        val arrayLength: Int = cardsArray.length()
        for (i in 0 until arrayLength) {
            val cardJson: JSONObject = cardsArray.getJSONObject(i)
            val cardPayload = parseCardData(cardJson)
            if (cardPayload != null) {
                cardPayloadList.add(cardPayload)
            }
        }
        return cardPayloadList
    }

    /**
     * Throws when parseTemplate returns null, or when id, card_id, template_data or meta_data is
     * missing. Here id is read as a long from the JSON.
     */
    @Throws(JSONException::class)
    fun parseCardModel(cardPayload: JSONObject): CardModel {
        val cardTemplate: CardTemplate =
            parseTemplate(cardPayload.getJSONObject("template_data"))
                ?: throw JSONException("Error Parsing JSON payload")

        return CardModel(
            id = cardPayload.getLong("id"),
            cardId = cardPayload.getString("card_id"),
            category = cardPayload.optString("category", ""),
            template = cardTemplate,
            meta = parseCardMeta(cardPayload.getJSONObject("meta_data"), logger)
        )
    }

    /**
     * Display controls and meta_data are parsed again from the stored json, and the other fields
     * are copied. Status, priority and isDeleted are not carried into the result.
     */
    fun toCardMeta(cardEntity: CardEntity): CardEntity2? {
        try {
            return CardEntity2(
                id = cardEntity.id,
                cardId = cardEntity.cardId,
                category = cardEntity.category,
                isPin = cardEntity.isPin,
                campaignState = cardEntity.campaignState,
                deletionTime = cardEntity.deletionTime,
                displayControls = parseDisplayControls(cardEntity.json.getJSONObject("display_controls")),
                metaData = parseMetaData(cardEntity.json),
                isNewCard = cardEntity.isNewCard,
                updatedAt = cardEntity.updatedAt,
                json = cardEntity.json
            )
        } catch (e: Exception) {
            logger.log(Logger.LOG_LEVEL_ERROR, e) { cardMetaFromCardModelTag() }
            return null
        }
    }

    fun toCardMetaList(cardEntityList: List<CardEntity>): List<CardEntity2> {
        val cardMetaList: ArrayList<CardEntity2> = ArrayList<CardEntity2>()
        for (cardEntity: CardEntity in cardEntityList) {
            val cardMeta = toCardMeta(cardEntity)
            if (cardMeta != null) cardMetaList.add(cardMeta)
        }
        return cardMetaList
    }

    /**
     * The show count for this id starts at 0, so the total is only the other ids' counts. Example:
     * show counts {"a":2,"b":5} with uniqueId "b" gives a total of 2.
     */
    fun toCardModel(cardPayload: CardPayload, uniqueId: String): CardEntity? {
        try {
            val isClicked: Boolean = cardPayload.userActivity.isClicked
            val firstSeen: Long = cardPayload.userActivity.firstSeen
            val firstDelivered: Long = cardPayload.userActivity.firstDelivered
            val showCount: Long = 0
            val totalShowCount: Long = sumShowCountsExcept(showCount, cardPayload, uniqueId)
            val campaignState =
                CampaignState(showCount, isClicked, firstSeen, firstDelivered, totalShowCount)
            // -1 marks a card without a row id. New cards are always flagged new and never deleted.
            return CardEntity(
                id = -1,
                cardId = cardPayload.cardId,
                status = CardStatus.valueOf(cardPayload.json.getString("status").uppercase()),
                category = cardPayload.json.optString("category", ""),
                updatedAt = cardPayload.json.getLong("updated_at"),
                json = cardPayload.json,
                isPin = cardPayload.displayControls.isPin,
                campaignState = campaignState,
                deletionTime = computeExpireTime(
                    cardPayload.displayControls,
                    cardPayload.userActivity,
                    campaignState
                ),
                isNewCard = true,
                isDeleted = false,
                priority = cardPayload.json.optInt("priority", 0),
            )
        } catch (e: Exception) {
            logger.log(Logger.LOG_LEVEL_ERROR, e) { cardDataToCardModelTag() }
            return null
        }
    }

    fun toCardModelList(cardPayloadList: List<CardPayload>, uniqueId: String): List<CardEntity> {
        val cardModelList: ArrayList<CardEntity> = ArrayList<CardEntity>()
        for (cardPayload: CardPayload in cardPayloadList) {
            toCardModel(cardPayload, uniqueId)?.let { cardModelList.add(it) }
        }
        return cardModelList
    }

    /**
     * The `?: return null` leaves the whole method with null when parseTemplate returns null, and
     * nothing is logged in that case.
     */
    fun toCardTemplate(cardEntity: CardEntity2): CardModel? {
        try {
            return CardModel(
                id = cardEntity.id,
                cardId = cardEntity.cardId,
                category = cardEntity.category,
                template = parseTemplate(cardEntity.json.getJSONObject("template_data"))
                    ?: return null,
                meta = CardMeta(
                    cardEntity.isPin,
                    cardEntity.campaignState,
                    cardEntity.deletionTime,
                    cardEntity.displayControls,
                    cardEntity.metaData,
                    cardEntity.isNewCard,
                    cardEntity.updatedAt,
                    cardEntity.json,
                )
            )

        } catch (e: Exception) {
            // After logging, control falls through to the null return below.
            logger.log(Logger.LOG_LEVEL_ERROR, e) { cardTemplateFromMetaTag() }
        }
        return null

    }

    fun toCardTemplateList(cardMetaList: List<CardEntity2>): List<CardModel> {
        val cardTemplateList: ArrayList<CardModel> = ArrayList<CardModel>()
        for (cardMeta: CardEntity2 in cardMetaList) toCardTemplate(cardMeta)?.let {
            cardTemplateList.add(
                it
            )
        }

        return cardTemplateList
    }


    /**
     * Each missing duration or time defaults to -1, which computeExpireTime reads as unset. is_pin
     * defaults to false.
     */
    fun parseDisplayControls(displayJson: JSONObject): DisplayControls {
        return DisplayControls(
            expireAt = displayJson.optLong("expire_at", -1),
            expireAfterSeen = displayJson.optLong("expire_after_seen", -1),
            expireAfterDelivered = displayJson.optLong("expire_after_delivered", -1),
            maxTimesToShow = displayJson.optLong("max_times_to_show", -1),
            isPin = displayJson.optBoolean("is_pin", false),
            showTime = parseShowTime(displayJson.optJSONObject("show_time"))
        )
    }


    // An absolute expiry wins; otherwise expiry is counted from first seen or first delivered, -1 when unknown.
    fun computeExpireTime(
        displayControls: DisplayControls,
        userActivity: UserActivity,
        campaignState: CampaignState
    ): Long {
        // Seen-based expiry beats delivered-based expiry when both are set, and the payload's
        // timestamp is preferred over the saved state's. Example: expireAt -1, expireAfterSeen
        // 3600, payload firstSeen -1, saved firstSeen 1000 gives 4600.
        if (displayControls.expireAt == -1L && displayControls.expireAfterSeen == -1L && displayControls.expireAfterDelivered == -1L) {
            return -1
        } else if (displayControls.expireAt != -1L) {
            return displayControls.expireAt
        } else if (displayControls.expireAfterSeen == -1L) {
            if (displayControls.expireAfterDelivered == -1L) {
                return -1
            } else if (userActivity.firstDelivered != -1L) {
                return userActivity.firstDelivered + displayControls.expireAfterDelivered
            } else if (campaignState.firstDelivered == -1L) {
                return -1
            } else {
                return campaignState.firstDelivered + displayControls.expireAfterDelivered
            }
        } else if (userActivity.firstSeen != -1L) {
            return userActivity.firstSeen + displayControls.expireAfterSeen
        } else if (campaignState.firstSeen == -1L) {
            return -1
        } else {
            return campaignState.firstSeen + displayControls.expireAfterSeen
        }
    }

    /**
     * A fresh TemplateParser is built per call. Callers treat a null result differently:
     * parseCardModel throws, while toCardTemplate returns null.
     */
    fun parseTemplate(obj: JSONObject): CardTemplate? {
        return TemplateParser(obj, logger).parse()
    }

    // Adds the show counts of all other ids to the given start value.
    fun sumShowCountsExcept(
        initialShowCount: Long,
        cardPayload: CardPayload,
        uniqueId: String
    ): Long {
        var showCounts = initialShowCount
        // An empty map returns initialShowCount unchanged. The entry for uniqueId is skipped so
        // the caller can add that id's own count separately.
        for ((key, value) in cardPayload.userActivity.showCounts) {
            if (key != uniqueId) showCounts += value
        }

        return showCounts
    }

    /**
     * With no user_activity object, the counts are empty, the card is not clicked, and both
     * timestamps are -1, so computeExpireTime may yield -1.
     */
    fun parseUserActivity(obj: JSONObject?): UserActivity {
        if (obj == null) {
            return UserActivity(
                showCounts = emptyMap(),
                isClicked = false,
                firstSeen = -1,
                firstDelivered = -1
            )
        }

        // When the object exists but lacks first_delivered, the current time is used instead of
        // -1. An expire_after_delivered window therefore counts from this parse.
        return UserActivity(
            showCounts = obj.optJSONObject("show_count").toMap(),
            isClicked = obj.optBoolean("is_clicked", false),
            firstSeen = obj.optLong("first_seen", -1),
            firstDelivered = obj.optLong("first_delivered", TimeUtils.now())
        )
    }

    /**
     * Each value must be readable as a long. The first failing key stops the loop, and the map
     * keeps whatever entries were read before it.
     */
    fun JSONObject?.toMap(): MutableMap<String, Long> {

        // A null or empty object yields a new empty mutable map rather than null.
        if (this == null || this.length() == 0) {
            return hashMapOf()
        }
        val map: MutableMap<String, Long> = HashMap(this.length())
        val iterator = keys()
        try {
            while (iterator.hasNext()) {
                val key = iterator.next()
                val value = this.getLong(key)
                map[key] = value
            }
        } catch (e: Exception) {
            // The error is logged and the partial map is still returned.
            logger.log(Logger.LOG_LEVEL_ERROR, e) { jsonToShowCountTag() }
        }
        return map
    }

    /**
     * A missing meta_data key gives an empty map. A meta_data value that is not an object makes
     * getJSONObject throw, and toCardMeta catches that.
     */
    fun parseMetaData(jsonObject: JSONObject): Map<String, Long> {
        return if (!jsonObject.has("meta_data")) {
            emptyMap()
        } else JsonUtils.toMap(jsonObject.getJSONObject("meta_data"))
    }

    /**
     * These helpers are extensions on CardParser so they can read the private logTag. Each returns
     * a prefix naming one method for its log message.
     */
    private companion object {

        fun CardParser.cardDataFromJsonTag() = "$logTag cardDataFromJson() : "
        fun CardParser.cardMetaFromCardModelTag() = "$logTag cardMetaFromCardModel() : "
        fun CardParser.cardDataToCardModelTag() = "$logTag cardDataToCardModel() : "
        fun CardParser.cardTemplateFromMetaTag() = "$logTag cardTemplateFromMeta() : "
        fun CardParser.jsonToShowCountTag() = "$logTag jsonToShowCount() : "

    }
}
