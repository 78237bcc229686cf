/*
 * An exception carrying a message about an in-app view.
 */
package exceptions

class InAppViewException(message: String) : Exception(message)
