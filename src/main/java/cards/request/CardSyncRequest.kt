/*
 * Extends a copied AppContext with a request id, the last sync time, previous card ids and
 * nullable identifiers.
 */
package cards.request

import core.api.AppContext
import identity.SyncIdentifiers

class CardSyncRequest(
    appContext: AppContext,
    val requestId: String,
    val lastSyncTime: Long,
    val previousCardIds: List<String>,
    val identifiers: SyncIdentifiers?
) : AppContext(appContext)
