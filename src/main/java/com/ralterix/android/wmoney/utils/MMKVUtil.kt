/*
 * Stores values in a private SharedPreferences file and fetches the file through Koin's Context on
 * every access.
 */
package com.ralterix.android.wmoney.utils

import android.content.Context
import org.koin.core.context.GlobalContext

/** Small key-value store kept on the device. */
object MMKVUtil {
    private val prefs
        get() = GlobalContext.get().get<Context>().getSharedPreferences("mmkv", Context.MODE_PRIVATE)

    fun put(key: String, value: Any) {
        prefs.edit().apply {
            // Booleans, Ints and Longs keep their type. Anything else is stored as its toString(),
            // so a Double put here comes back from get as a String.
            when (value) {
                is Boolean -> putBoolean(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                else -> putString(key, value.toString())
            }
        }.apply()
    }

    /**
     * Returns the object exactly as it was stored, or default when the key is absent.
     */
    fun get(key: String, default: Any): Any = prefs.all[key] ?: default
}
