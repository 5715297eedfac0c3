package com.ralterix.android.moneysavehelper.utils

import com.ralterix.android.wmoney.utils.setting

/** How FragmentTabTwo's users log in, from the setting `loginMode`. */
object UserState {
    fun isPhoneLogin() = setting("loginMode") == "phone"
    fun isTouristLogin() = setting("loginMode") == "tourist"
    fun isThirdPartyLogin() = setting("loginMode") == "thirdParty"
    fun isMemberLogin() = setting("loginMode") == "member"
    fun isNotLoggedIn() = setting("loginMode") == "none"
}
