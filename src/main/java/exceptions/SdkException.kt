/*
 * An exception with no message or cause, identified only by its type.
 */
package exceptions

class SdkException : Exception()
