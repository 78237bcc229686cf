/*
 * An Exception subtype that carries only a message and no cause.
 */
package core.exceptions

class MissingDependencyException(message: String) : Exception(message)
