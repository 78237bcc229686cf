package app.cards.storage

/**
 * CARDS columns in the order MarshallingHelper reads them by position.
 */
internal object CardProjection {
    fun projection() = arrayOf(
        "_id", "card_id", "category", "campaign_state", "visibility_status", "last_updated_time",
        "campaign_payload", "is_pinned", "deletion_time", "is_new_card", "is_deleted", "priority"
    )
}
