/*
 * The HTTP verbs a request may use: GET and POST only.
 */
package core.rest

enum class HttpMethod { GET, POST }
