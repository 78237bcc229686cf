package app.userdeletion

import app.account.AccountMeta

/**
 * Holds the account a user deletion was run for and whether it succeeded.
 */
internal data class UserDeletionData(
    val accountMeta: AccountMeta,
    val isSuccess: Boolean
)
