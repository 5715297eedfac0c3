package com.ralterix.android.wmoney.ui

import androidx.lifecycle.ViewModel

/** A pending insert-ad mark per tab: every tab but the first starts marked. */
class TabSwitchInsertAdViewModel : ViewModel() {
    private val pending = mutableMapOf<Int, Boolean>()

    fun isAdPending(index: Int): Boolean = pending[index] ?: (index != 0)

    fun setAdPending(index: Int, value: Boolean) {
        pending[index] = value
    }
}
