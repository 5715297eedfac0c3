/*
 * Drives the repository's login, order, logout and account-cancel calls against ApiServer and
 * checks that SessionManager's user and the user kept in UserDataStore follow each answer. Server
 * orders belong to a user id, so a tourist, or an account created again after cancelling, lists
 * none.
 */
package com.ralterix.android.wmoney

import com.ralterix.android.repository.datastore.UserDataStore
import com.ralterix.android.repository.network.ApiResult
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.koin.core.context.GlobalContext
import org.robolectric.RuntimeEnvironment
import session.SessionManager

class RepositoryTest : AppTest() {
    private val store get() = GlobalContext.get().get<UserDataStore>()

    /**
     * Casting a Failure throws ClassCastException, so the test fails at the call that went wrong.
     */
    private fun <T> ApiResult<T>.data() = (this as ApiResult.Success<T>).data

    @Test
    fun phoneLogsInWithTheCodeSentToIt() = runBlocking {
        val user = loginPhone("13800000002").data()
        assertEquals("13800000002", user.mobile)
        assertEquals(user, SessionManager.currentUser())
        assertEquals(user, store.userInfoFlow().first())
    }

    @Test
    fun wrongCodeFailsWithTheServersMessage() = runBlocking {
        repository.sendVerifyCode("13800000003")
        val result = repository.login("13800000003", "not-the-code")
        assertEquals("验证码错误", (result as ApiResult.Failure).error.errorMessage)
        assertTrue(!SessionManager.isLoggedIn())
    }

    @Test
    fun touristLogsIn() = runBlocking {
        val user = repository.touristLogin().data()
        // The server names tourists 游客**** plus the id modulo 10000; for example, id 10003 gives
        // 游客****3.
        assertTrue(user.nickname!!.startsWith("游客"))
        assertTrue(SessionManager.isLoggedIn())
    }

    @Test
    fun ordersBelongToTheirUserAndGoWithACancelledAccount() = runBlocking {
        loginPhone("13800000004")
        val order = repository.getCreateOrder("101", "13800000004", 2).data()
        val orders = repository.fetchOrders().data().list!!
        assertEquals(listOf("高德打车代金券 20元"), orders.map { it.product_title })
        assertTrue(order.order_no!!.isNotEmpty())

        repository.touristLogin()
        assertEquals(0, repository.fetchOrders().data().list!!.size)

        loginPhone("13800000004")
        // Cancelling drops every session and order of that user id and its mobile mapping on the
        // server. The next login with the same number therefore creates a new user with a new id
        // and no orders.
        repository.cancelAccount().data()
        assertNull(SessionManager.currentUser())
        assertNull(store.userInfoFlow().first())
        loginPhone("13800000004")
        assertEquals(0, repository.fetchOrders().data().list!!.size)
    }

    @Test
    fun logoutEndsOnlyItsOwnSessionAndClearsTheStoredUser() = runBlocking {
        val first = loginPhone().data()
        val second = loginPhone().data()
        SessionManager.login(first)
        // Each login opened its own server token. Logout removes only the token in use, here the
        // first one, so the second token can still fetch orders.
        repository.logout().data()
        assertNull(SessionManager.currentUser())
        assertNull(store.userInfoFlow().first())
        SessionManager.login(first)
        assertEquals("未登录", (repository.fetchOrders() as ApiResult.Failure).error.errorMessage)
        SessionManager.login(second)
        assertTrue(repository.fetchOrders() is ApiResult.Success)
    }

    @Test
    fun aRestartKeepsTheStoredUserLoggedIn() = runBlocking {
        loginPhone("13800000005")
        // With the in-memory session cleared, the order below can only succeed if the app's
        // onCreate restores the token from the stored user; otherwise the server answers 未登录 and
        // data() throws.
        SessionManager.clear()
        RuntimeEnvironment.getApplication().onCreate()
        setting("baseUrl", "http://localhost:${server.port()}")
        repository.getCreateOrder("101", "13800000005", 2).data()
        assertEquals(1, repository.fetchOrders().data().list!!.size)
    }
}
