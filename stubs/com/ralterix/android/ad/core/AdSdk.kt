/* Stand-in for the maker's ad SDK: reports its own version. */
package com.ralterix.android.ad.core

object AdSdk {
    fun sdkVersion(): String = "0.0.0-stub"
}
