/*
 * An exception carrying a message about an unsupported position.
 */
package exceptions

class UnsupportedPositionException(message: String) : Exception(message)
