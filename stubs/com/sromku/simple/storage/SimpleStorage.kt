// Replacement for simple-storage's entry point (com.sromku.simple.storage): hands out the Storage
// over the app's internal files folder.
package com.sromku.simple.storage

import android.content.Context

object SimpleStorage {
    @JvmStatic
    fun getInternalStorage(context: Context?): Storage = Storage(context!!.filesDir)
}
