/*
 * Where an in-app sits on screen; ANY has no gravity mapping.
 */
package inapp.model

enum class InAppPosition { TOP, BOTTOM, BOTTOM_LEFT, BOTTOM_RIGHT, ANY }
