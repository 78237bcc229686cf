/*
 * Copies the readable rows of the CARDS table from the store behind the unencrypted adapter into
 * the store behind the encrypted one. Each row is read by a MarshallingHelper bound to the
 * unencrypted SdkInstance and rebuilt by one bound to the encrypted instance, so PayloadCipher
 * handles the payload column with each instance in turn. Any exception ends the copy and is
 * logged, and rows already inserted stay in place.
 */
package app.cards.storage

import android.content.Context
import android.database.Cursor
import core.logger.Logger
import core.model.SdkInstance
import core.adapter.DbAdapter
import core.query.QueryParams

internal class DatabaseMigrationHelper(
    private val context: Context,
    private val unencryptedSdkInstance: SdkInstance,
    private val encryptedSdkInstance: SdkInstance,
    private val unencryptedDbAdapter: DbAdapter,
    private val encryptedDbAdapter: DbAdapter
) {

    private val tag = "CardsCore_3.1.3_DatabaseMigrationHelper"

    /**
     * The cursor is closed in finally, whether the loop finishes or an exception ends it early. A
     * null or empty cursor logs both start and completion with nothing inserted.
     */
    fun migrateCards() {
        val cardUnencryptedMarshallingHelper = MarshallingHelper(context, unencryptedSdkInstance)
        val cardEncryptedMarshallingHelper = MarshallingHelper(context, encryptedSdkInstance)
        var cursor: Cursor? = null
        try {
            encryptedSdkInstance.logger.log { migrationStartMessage() }
            cursor = unencryptedDbAdapter.query(
                table = "CARDS",
                queryParams = QueryParams(CardProjection.projection(), null)
            )
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // A card that cannot be read is skipped; the rest are still copied. In a
                    // do-while, continue still runs moveToNext().
                    val cardModel =
                        cardUnencryptedMarshallingHelper.cursorToCard(cursor) ?: continue
                    val values = cardEncryptedMarshallingHelper.cardToValues(cardModel)
                    encryptedDbAdapter.insert("CARDS", values)
                } while (cursor.moveToNext())
            }
            encryptedSdkInstance.logger.log { migrationCompleteMessage() }
        } catch (e: Throwable) {
            // Catching Throwable means even an Error from a query or insert is only logged, and
            // nothing is rethrown to the caller.
            encryptedSdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, e) { migrationErrorPrefix() }
        } finally {
            cursor?.close()
        }
    }

    private fun migrationStartMessage() = "$tag migrateCardTable() : will migrate data"

    private fun migrationCompleteMessage() = "$tag migrateCardTable() : migration completed"

    private fun migrationErrorPrefix() = "$tag migrateCardTable() : "
}
