package usertype

import android.content.Context

/**
 * A user is new until the first check of the install has been made; every later check gives
 * returning. The mark is kept in the app's preferences.
 */
class UserTypeChecker private constructor() {

    @Synchronized
    fun isNewUser(context: Context): Boolean {
        val preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        if (preferences.getBoolean(KEY_CHECKED, false)) return false
        preferences.edit().putBoolean(KEY_CHECKED, true).apply()
        return true
    }

    companion object {
        private const val PREF_NAME = "core_user_type"
        private const val KEY_CHECKED = "user_type_checked"
        private val instance = UserTypeChecker()

        fun get(): UserTypeChecker = instance
    }
}
