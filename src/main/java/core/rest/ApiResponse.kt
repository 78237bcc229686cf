/*
 * Raw HTTP outcome: a success with its body text, or an error with its status and body.
 */
package core.rest

sealed class ApiResponse

class SuccessResponse(val data: String) : ApiResponse()

class ErrorResponse(val code: Int, val body: String) : ApiResponse()
