/*
 * Outcome of an API call: a success holding any result, or a failure with optional data.
 */
package core.model

sealed class ApiResult

class ApiSuccess(val result: Any) : ApiResult()

class ApiFailure(val data: Any? = null) : ApiResult()
