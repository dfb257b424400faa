// Replacement for simple-storage (com.sromku.simple.storage): directories and files under the app's
// internal files folder (context.filesDir), with only the members the project calls.
package com.sromku.simple.storage

import java.io.File
import java.io.IOException

class Storage(private val root: File) {

    private fun file(directoryName: String, fileName: String) = File(File(root, directoryName), fileName)

    fun isDirectoryExists(name: String): Boolean = File(root, name).isDirectory

    fun createDirectory(name: String): Boolean = File(root, name).mkdirs()

    /** With override an existing directory is emptied first. */
    fun createDirectory(name: String, override: Boolean): Boolean {
        if (override) File(root, name).deleteRecursively()
        return createDirectory(name)
    }

    fun isFileExist(directoryName: String, fileName: String): Boolean = file(directoryName, fileName).isFile

    /** Creates or overwrites the file; false when it can't be written (e.g. no such directory). */
    fun createFile(directoryName: String, fileName: String, content: ByteArray): Boolean = try {
        file(directoryName, fileName).writeBytes(content)
        true
    } catch (e: IOException) {
        false
    }

    fun createFile(directoryName: String, fileName: String, content: String): Boolean =
        createFile(directoryName, fileName, content.toByteArray())

    /** Adds content and a line break; the file must exist already. */
    fun appendFile(directoryName: String, fileName: String, content: String) {
        val file = file(directoryName, fileName)
        if (!file.isFile) throw RuntimeException("No such file: $file")
        file.appendText(content + "\n")
    }

    fun readFile(directoryName: String, fileName: String): ByteArray = file(directoryName, fileName).readBytes()

    fun readTextFile(directoryName: String, fileName: String): String = String(readFile(directoryName, fileName))

    fun deleteFile(directoryName: String, fileName: String): Boolean = file(directoryName, fileName).delete()
}
