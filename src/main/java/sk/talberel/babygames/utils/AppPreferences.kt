/*
 * A single app-wide store of typed key/value settings, backed by one private SharedPreferences
 * file. Each type has a getter with an explicit default and a shorter one that falls back to
 * false, 0, 0L or an empty string. Setters write through apply.
 */
package sk.talberel.babygames.utils

import android.content.Context
import android.content.SharedPreferences
import sk.talberel.babygames.AndroidApp

object AppPreferences {
    /**
     * Created on first access to the object, so AndroidApp.context must already be available by
     * then.
     */
    private val sharedPreferences: SharedPreferences = AndroidApp.context.getSharedPreferences("sk.talberel.kidsgame", Context.MODE_PRIVATE)

    fun getBoolean(key: String, defValue: Boolean): Boolean {
        return sharedPreferences.getBoolean(key, defValue)
    }

    fun getBoolean(key: String): Boolean {
        return sharedPreferences.getBoolean(key, false)
    }

    fun setBoolean(key: String, value: Boolean) {
        // apply updates the in-memory values at once and writes to disk in the background without
        // reporting failure.
        sharedPreferences.edit().putBoolean(key, value).apply()
    }

    fun getInt(key: String, defValue: Int): Int {
        return sharedPreferences.getInt(key, defValue)
    }

    fun getInt(key: String): Int {
        return sharedPreferences.getInt(key, 0)
    }

    fun setInt(key: String, value: Int) {
        sharedPreferences.edit().putInt(key, value).apply()
    }

    fun getLong(key: String, defValue: Long): Long {
        return sharedPreferences.getLong(key, defValue)
    }

    fun getLong(key: String): Long {
        return sharedPreferences.getLong(key, 0)
    }

    fun setLong(key: String, value: Long) {
        sharedPreferences.edit().putLong(key, value).apply()
    }

    /**
     * The result is nullable because the platform getString is, even though a non-null default is
     * passed.
     */
    fun getString(key: String, defValue: String): String? {
        return sharedPreferences.getString(key, defValue)
    }

    fun getString(key: String): String? {
        return sharedPreferences.getString(key, "")
    }

    fun setString(key: String, value: String) {
        sharedPreferences.edit().putString(key, value).apply()
    }
}
