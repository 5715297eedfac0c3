/* Stand-in for an outside SDK's login state, which FragmentTabTwo logs out with the app. */
package com.phone580.fzsproductsdk.ui.fragment

class LoginManager private constructor() {
    var isLoggedIn = true
        private set

    fun userLogout() {
        isLoggedIn = false
    }

    companion object {
        private val instance = LoginManager()

        fun getInstance() = instance
    }
}
