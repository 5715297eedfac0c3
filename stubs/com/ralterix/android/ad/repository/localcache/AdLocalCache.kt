/* Stand-in for the maker's ad SDK: its local flags, kept for this run. */
package com.ralterix.android.ad.repository.localcache

object AdLocalCache {
    var vipDialogShowed = false
        private set

    fun setVipDialogShowed(showed: Boolean) {
        vipDialogShowed = showed
    }
}
