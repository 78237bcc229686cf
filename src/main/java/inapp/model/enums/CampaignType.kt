/*
 * A campaign's kind: an HTML payload, or a native one with a container.
 */
package inapp.model.enums

enum class CampaignType { HTML, NATIVE }
