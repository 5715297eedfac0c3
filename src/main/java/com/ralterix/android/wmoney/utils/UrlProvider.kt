package com.ralterix.android.wmoney.utils

/** Addresses of the policy pages, for the app's projectId. */
object UrlProvider {
    private fun page(name: String) = "https://app.example/$name?appId=${setting("projectId")}"

    fun privacyPolicyUrl() = page("privacy_policy")
    fun userAgreementUrl() = page("user_agreement")
    fun thirdPartyShareListUrl() = page("third_party_info")
    fun personalInfoListUrl() = page("collect_user_info")
}
