package com.ralterix.android.wmoney.dialog

/** Injected into MainActivity; holds nothing of its own. */
class UserRepository
