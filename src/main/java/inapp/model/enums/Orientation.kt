/*
 * Device orientations a campaign's meta may list as supported.
 */
package inapp.model.enums

enum class Orientation { PORTRAIT, LANDSCAPE }
