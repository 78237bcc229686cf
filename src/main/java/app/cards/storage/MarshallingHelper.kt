/*
 * Converts between CARDS table rows and CardEntity objects for one SdkInstance. The cursor readers
 * walk from the first row and hand each row to cursorToCard, which reads columns by position and
 * returns null on any parse failure, so the bulk readers skip that row. cardToValues builds the
 * reverse mapping as ContentValues keyed by column name. No method here closes the cursor it is
 * given, so the caller keeps that duty.
 */
package app.cards.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import app.cards.parser.CampaignStateParser
import cards.model.CardEntity
import cards.state.CampaignState
import cards.state.CardStatus
import core.logger.Logger
import core.model.SdkInstance
import core.security.PayloadCipher
import org.json.JSONObject

internal class MarshallingHelper(
    private val context: Context,
    private val sdkInstance: SdkInstance
) {
    private val tag = "CardsCore_3.1.3_MarshallingHelper"

    fun cursorToCards(cursor: Cursor?): List<CardEntity> {
        val cards = mutableListOf<CardEntity>()

        // A null or empty cursor yields an empty list.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val cardEntity = cursorToCard(cursor) ?: continue
                cards.add(cardEntity)
            } while (cursor.moveToNext())
        }

        return cards
    }

    internal fun cursorToCardMap(cursor: Cursor?): Map<String, CardEntity> {
        val cardMap = mutableMapOf<String, CardEntity>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                val cardEntity = cursorToCard(cursor) ?: continue
                // Entries are keyed by card id, so when two rows share an id the later row
                // replaces the earlier one.
                cardMap[cardEntity.cardId] = cardEntity
            } while (cursor.moveToNext())
        }
        return cardMap
    }

    /**
     * Columns are read by index, so the cursor must follow the projection order these indexes
     * assume. Index 4 goes through CardStatus.valueOf, the reverse of the status.name that
     * cardToValues stores. Indexes 7, 9 and 10 count as true only when they equal 1, so a stored 2
     * reads as false.
     */
    internal fun cursorToCard(cursor: Cursor): CardEntity? {
        return try {
            CardEntity(
                cursor.getLong(0),
                cursor.getString(1),
                CardStatus.valueOf(cursor.getString(4)),
                cursor.getString(2),
                cursor.getLong(5),
                JSONObject(
                    PayloadCipher.decrypt(
                        context,
                        sdkInstance,
                        cursor.getString(6)
                    )
                ),
                cursor.getInt(7) == 1,
                CampaignStateParser.fromJson(
                    JSONObject(cursor.getString(3))
                ),
                cursor.getLong(8),
                cursor.getInt(9) == 1,
                cursor.getInt(10) == 1,
                cursor.getInt(11)
            )
        } catch (e: Exception) {
            // An unknown status name, or malformed JSON in column 3 or in the decrypted payload,
            // throws inside the try, so that row yields null instead of failing the caller's loop.
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { "${logPrefix("cardModelFromCursor()")} : " }
            null
        }
    }

    fun cardToValues(cardEntity: CardEntity): ContentValues {
        val contentValues = ContentValues()

        // An id of -1L leaves _id out of the values, so an insert built from them does not set
        // that column.
        if (cardEntity.id != -1L) {
            contentValues.put("_id", cardEntity.id)
        }
        contentValues.put("card_id", cardEntity.cardId)
        contentValues.put("category", cardEntity.category)
        contentValues.put(
            "campaign_state",
            CampaignStateParser.toJson(cardEntity.campaignState).toString()
        )
        contentValues.put("visibility_status", cardEntity.status.name)
        contentValues.put("last_updated_time", cardEntity.updatedAt)
        contentValues.put(
            "campaign_payload", PayloadCipher.encrypt(
                context, sdkInstance, cardEntity.json.toString()
            )
        )
        // Booleans are stored as 1 or 0 to match the == 1 checks in cursorToCard.
        contentValues.put("is_pinned", if (cardEntity.isPin) 1 else 0)
        contentValues.put("deletion_time", cardEntity.deletionTime)
        contentValues.put("is_new_card", if (cardEntity.isNewCard) 1 else 0)
        contentValues.put("is_deleted", if (cardEntity.isDeleted) 1 else 0)
        contentValues.put("priority", cardEntity.priority)
        return contentValues
    }

    /**
     * Holds only the campaign_state column, serialized the same way cardToValues serializes it.
     */
    internal fun campaignStateToValues(campaignState: CampaignState): ContentValues {
        val contentValues = ContentValues()
        contentValues.put(
            "campaign_state",
            CampaignStateParser.toJson(campaignState).toString()
        )
        return contentValues
    }

    internal fun cursorToStrings(cursor: Cursor?): List<String> {
        val list = mutableListOf<String>()
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Only column 0 of each row is read, so the query should select the wanted string
                // first.
                list.add(cursor.getString(0))
            } while (cursor.moveToNext())
        }
        return list
    }

    private fun logPrefix(apiName: String) = "$tag $apiName"
}
