package com.ralterix.android.wmoney.event

/** Asks the bookkeeping page to reload; posted after a login or logout. */
data class RefreshBookkeepingEvent(val time: Long)
