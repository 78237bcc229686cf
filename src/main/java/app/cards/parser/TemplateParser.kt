/*
 * Wraps a template_data object in a CardTemplate keyed by its type. optString gives an empty
 * string when type is absent, so a missing or blank type is logged as an error and yields null.
 */
package app.cards.parser

import core.logger.Logger
import model.CardTemplate
import org.json.JSONObject

/**
 * Reads a card's template_data; null when it has no template type.
 */
internal class TemplateParser(private val obj: JSONObject, private val logger: Logger) {

    private val tag = "CardsCore_TemplateParser"

    fun parse(): CardTemplate? {
        val templateType = obj.optString("type")
        if (templateType.isBlank()) {
            logger.log(Logger.LOG_LEVEL_ERROR) { "$tag parse() : template type missing" }
            return null
        }
        return CardTemplate(templateType, obj)
    }
}
