/*
 * Runs one Request synchronously on the calling thread and turns the outcome into an ApiResponse.
 * execute opens the connection and applies the method, the policy's timeouts and the headers. It
 * then writes any non-GET body and reads either the input stream or the error stream. The
 * connection is released in every case.
 */
package core.rest

import core.logger.Logger
import core.model.SdkInstance
import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs a request over HttpURLConnection: 2xx gives the body as a SuccessResponse, anything else
 * an ErrorResponse with the status and the error body; no connection gives ErrorResponse(-100, "").
 */
class ResponseHandler(private val request: Request, private val sdkInstance: SdkInstance) {

    private val tag = "Core_ResponseHandler"

    fun execute(): ApiResponse {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(request.uri.toString()).openConnection() as HttpURLConnection
            connection.requestMethod = request.method.name
            connection.connectTimeout = request.policy.connectTimeoutMillis
            connection.readTimeout = request.policy.readTimeoutMillis
            request.headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val body = request.body
            // A body on a GET is not sent. The JSON content type is set only when a body is
            // written, and it replaces any Content-Type header set above.
            if (body != null && request.method != HttpMethod.GET) {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val code = connection.responseCode
            sdkInstance.logger.log { "$tag execute() : ${request.method} ${request.uri} -> $code" }
            if (code in 200..299) {
                SuccessResponse(connection.inputStream.bufferedReader().use { it.readText() })
            } else {
                // errorStream can be null, for example when the error response has no body; the
                // body then falls back to an empty string.
                ErrorResponse(code, connection.errorStream?.bufferedReader()?.use { it.readText() } ?: "")
            }
        } catch (t: Throwable) {
            sdkInstance.logger.log(Logger.LOG_LEVEL_ERROR, t) { "$tag execute() : ${request.uri}" }
            // Every thrown error lands here, including a timeout or a failed body read after the
            // status arrived. Each is reported as the same code, which lies outside the HTTP
            // status range.
            ErrorResponse(-100, "")
        } finally {
            connection?.disconnect()
        }
    }
}
