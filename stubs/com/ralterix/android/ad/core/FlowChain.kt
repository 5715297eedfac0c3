/* Stand-in for the maker's ad SDK: one step of the start-up work flow. */
package com.ralterix.android.ad.core

interface FlowChain {
    /** Goes on with the flow after running [block]. */
    fun proceed(block: () -> Unit)

    /** Stops the flow and closes the app. */
    fun abort()
}
