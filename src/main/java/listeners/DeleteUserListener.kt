package listeners

import app.userdeletion.UserDeletionData

/**
 * Told the outcome of a user deletion, success or not.
 */
internal fun interface DeleteUserListener {
    fun onResult(data: UserDeletionData)
}
