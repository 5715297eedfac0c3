package com.ralterix.android.wmoney.utils

import org.koin.core.context.GlobalContext

/** One value of src/main/assets/koin.properties, as Koin holds it now. */
fun setting(key: String): String = GlobalContext.get().getProperty(key, "")
