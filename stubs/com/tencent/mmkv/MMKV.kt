// Stand-in for MMKV (com.tencent.mmkv), whose native library loads only on Android: a small working
// key-value store with the members the project calls, kept in the app's SharedPreferences.
package com.tencent.mmkv

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

/**
 * Unlike MMKV's own memory-mapped files, values sit in a SharedPreferences file, every write
 * commits at once, and byte arrays are kept as Base64 strings.
 */
class MMKV private constructor(private val prefs: SharedPreferences) : SharedPreferences by prefs {

    companion object {
        private var context: Context? = null

        @JvmStatic
        fun initialize(context: Context): String {
            this.context = context.applicationContext
            return context.filesDir.absolutePath + "/mmkv"
        }

        @JvmStatic
        fun defaultMMKV(): MMKV = MMKV(context!!.getSharedPreferences("mmkv.default", Context.MODE_PRIVATE))
    }

    fun containsKey(key: String): Boolean = prefs.contains(key)

    fun decodeInt(key: String, defaultValue: Int): Int = prefs.getInt(key, defaultValue)

    fun decodeLong(key: String, defaultValue: Long): Long = prefs.getLong(key, defaultValue)

    fun decodeString(key: String, defaultValue: String? = null): String? = prefs.getString(key, defaultValue)

    fun decodeBytes(key: String): ByteArray? = prefs.getString(key, null)?.let { Base64.decode(it, Base64.DEFAULT) }

    fun encode(key: String, value: ByteArray): Boolean =
        prefs.edit().putString(key, Base64.encodeToString(value, Base64.DEFAULT)).commit()

    fun putString(key: String, value: String?): MMKV = apply { prefs.edit().putString(key, value).commit() }

    fun putInt(key: String, value: Int): MMKV = apply { prefs.edit().putInt(key, value).commit() }

    fun putLong(key: String, value: Long): MMKV = apply { prefs.edit().putLong(key, value).commit() }

    fun putBoolean(key: String, value: Boolean): MMKV = apply { prefs.edit().putBoolean(key, value).commit() }

    fun removeValueForKey(key: String) {
        prefs.edit().remove(key).commit()
    }
}
