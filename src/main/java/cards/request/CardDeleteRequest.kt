/*
 * Copies an AppContext and adds the deleted card ids and a request id.
 */
package cards.request

import core.api.AppContext

class CardDeleteRequest(appContext: AppContext, val deletedIds: Set<String>, val requestId: String) : AppContext(appContext)
