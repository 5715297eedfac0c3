/*
 * Keeps bookkeeping entries in one local SQLite table that all users share, keyed by a user id
 * string, so every read, insert and delete filters on user_id. All database work runs on the
 * calling thread.
 */
package com.ralterix.android.wmoney.viewmodel

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.lifecycle.ViewModel

/** Each user's bookkeeping entries, kept on the device. */
class BookkeepingViewModel(context: Context) : ViewModel() {
    data class Entry(val amount: Double, val note: String)

    private val db = object : SQLiteOpenHelper(context, "bookkeeping.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE entries (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT NOT NULL, amount REAL NOT NULL, note TEXT NOT NULL)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    fun entries(userId: String): List<Entry> =
        db.readableDatabase.rawQuery("SELECT amount, note FROM entries WHERE user_id = ? ORDER BY id", arrayOf(userId)).use {
            // List(count) calls moveToNext once for each index, so rows come back in insertion
            // order (ORDER BY id) as Entry values.
            List(it.count) { _ -> it.moveToNext(); Entry(it.getDouble(0), it.getString(1)) }
        }

    /** Adds an entry; false when [amount] is empty or not a number. */
    fun add(userId: String, amount: String, note: String): Boolean {
        // The amount is trimmed before parsing: " 12.5 " becomes 12.5 and is stored, while "" or
        // "abc" returns false and inserts nothing.
        val value = amount.trim().toDoubleOrNull() ?: return false
        db.writableDatabase.insert("entries", null, ContentValues().apply {
            put("user_id", userId)
            put("amount", value)
            put("note", note)
        })
        return true
    }

    fun clearData(userId: String) {
        // Removes only this user's rows and leaves other users' entries in place.
        db.writableDatabase.delete("entries", "user_id = ?", arrayOf(userId))
    }
}
