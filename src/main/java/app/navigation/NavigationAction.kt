/*
 * Holds a navigation action's kind, string value and untyped key-value map, and passes its action
 * type up to BaseAction.
 */
package app.navigation

import model.ActionType
import model.NavigationType

class NavigationAction(override val actionType: ActionType, val navigationType: NavigationType,
                       val value: String,
                       val kvPair: Map<*, *>
) : BaseAction(actionType) {

    /**
     * Only value is quoted; kvPair prints through the map's own toString.
     */
    override fun toString(): String {
        return "NavigationAction(actionType=$actionType, navigationType=$navigationType, value='$value', kvPair=$kvPair)"
    }
}
