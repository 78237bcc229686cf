/*
 * Pairs an existing AppContext with the log payload it carries.
 */
package logger.request

import core.api.AppContext

internal class LogRequestWithPayload(
    request: AppContext,
    val payload: LogRequestPayload
) : AppContext(request)
