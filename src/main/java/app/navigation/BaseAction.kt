package app.navigation

import model.ActionType

/**
 * Base class for the different types of action.
 *
 * @param actionType type of the action [actionType]
 */
abstract class BaseAction(open val actionType: ActionType)
