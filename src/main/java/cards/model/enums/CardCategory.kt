/*
 * Three card categories: pinned, empty-state and loading-placeholder.
 */
package cards.model.enums

enum class CardCategory { PIN_CARD, EMPTY_STATE, LOADING_PLACE_HOLDER }
