package cards.state

/**
 * A card's visibility_status as the server sends it in "status".
 */
enum class CardStatus { SHOW, HIDE }
