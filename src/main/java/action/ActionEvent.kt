/*
 * Wraps a single ActionType as an event value.
 */
package action

import model.ActionType

data class ActionEvent(val actionType: ActionType)
