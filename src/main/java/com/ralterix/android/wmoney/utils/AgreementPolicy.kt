/*
 * Answers yes/no questions about the app's configuration by comparing one Koin property at a time
 * with a fixed literal, plus login state from SessionManager and the privacy consent from
 * WorkFlows. Each call reads the property again, so a value changed at runtime through Koin is
 * seen by the next call. An unset key matches no literal, so all of its checks return false.
 */
package com.ralterix.android.wmoney.utils

import android.content.Context
import com.ralterix.android.ad.workflow.WorkFlows
import org.koin.core.context.GlobalContext
import session.SessionManager

/** What the app shows and allows, from the settings in koin.properties. */
object AgreementPolicy {
    fun isVariantA() = setting("variant") == "A"
    fun isVariantB() = setting("variant") == "B"
    fun isVariantC() = setting("variant") == "C"
    fun isVariantD() = setting("variant") == "D"

    fun isChannelA() = setting("channel") == "A"
    fun isChannelB() = setting("channel") == "B"
    fun isChannelC() = setting("channel") == "C"

    fun isPrimaryFlavor() = setting("flavor") == "primary"
    fun isSecondaryFlavor() = setting("flavor") == "secondary"

    fun isRegisteredUser() = setting("userMode") == "registered"
    fun isTourist() = setting("userMode") == "tourist"
    fun isSpecialUser() = setting("userMode") == "special"

    fun isSuggestionMode() = setting("feedbackMode") == "suggestion"
    fun isDualInputMode() = setting("feedbackMode") == "dualInput"
    fun isLongTextMode() = setting("feedbackMode") == "longText"

    /**
     * The match is exact and case-sensitive: only the lower-case "true" counts, and "TRUE" or "1"
     * give false.
     */
    fun isVip() = setting("vip") == "true"

    /**
     * True only while the session user has a non-null token.
     */
    fun isLoggedIn() = SessionManager.isLoggedIn()

    /** The privacy consent given at start-up. */
    fun isAgreed() = WorkFlows.isPrivacyAgreed(GlobalContext.get().get<Context>())
}
