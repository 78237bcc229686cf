/*
 * Copies an AppContext and adds the StatsPayload of a stats call.
 */
package cards.request

import cards.model.StatsPayload
import core.api.AppContext

internal class CardStatsRequest(appContext: AppContext, val payload: StatsPayload) : AppContext(appContext)
