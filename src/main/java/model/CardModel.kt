package model

/**
 * A card as the inbox UI shows it.
 */
data class CardModel(val id: Long, val cardId: String, val category: String, val template: CardTemplate, val meta: CardMeta)
