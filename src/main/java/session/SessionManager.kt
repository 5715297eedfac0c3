package session

import com.ralterix.android.repository.network.api.model.UserInfoBean

/** The session of this run: the logged-in user and the token the server gave it. */
object SessionManager {
    @Volatile
    private var user: UserInfoBean? = null

    fun login(info: UserInfoBean?) {
        user = info
    }

    fun currentUser(): UserInfoBean? = user

    fun isLoggedIn(): Boolean = user?.token != null

    fun token(): String? = user?.token

    fun clear() {
        user = null
    }
}
