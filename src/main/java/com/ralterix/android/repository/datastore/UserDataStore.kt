/*
 * Keeps the logged-in user as one JSON string in private shared preferences and mirrors it in a
 * state flow that is read from preferences once, at construction. Every write goes through
 * saveUser, which updates preferences and then the flow so both hold the same user; null means no
 * user.
 */
package com.ralterix.android.repository.datastore

import android.content.Context
import com.ralterix.android.repository.network.Json
import com.ralterix.android.repository.network.api.model.UserInfoBean
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

/** The logged-in user, kept on the device. */
class UserDataStore(context: Context) {
    private val prefs = context.getSharedPreferences("user_data", Context.MODE_PRIVATE)
    /**
     * No stored string gives null, which isLoggedIn and the flow report as logged out.
     */
    private val user = MutableStateFlow(
        prefs.getString(KEY_USER, null)?.let { Json.fromJson(JSONObject(it), UserInfoBean::class.java) }
    )

    /** The stored user, or null when there is none. */
    fun userInfoFlow(): Flow<UserInfoBean?> = user

    fun isLoggedIn(): Boolean = user.value != null

    fun saveUser(info: UserInfoBean?) {
        // Putting null removes the key, so clear leaves nothing to restore on the next start;
        // apply writes in the background.
        prefs.edit().putString(KEY_USER, info?.let { Json.toJson(it).toString() }).apply()
        user.value = info
    }

    suspend fun saveMobile(mobile: String) {
        // With no user stored, a blank bean takes the mobile, so afterwards a user exists and
        // isLoggedIn turns true.
        saveUser((user.value ?: UserInfoBean()).copy(mobile = mobile))
    }

    fun clear() = saveUser(null)

    private companion object {
        const val KEY_USER = "user"
    }
}
