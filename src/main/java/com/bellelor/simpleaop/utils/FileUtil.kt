/*
 * Writes a string's UTF-8 bytes to a file, replacing any existing file unless append is set and
 * creating missing parent directories first; failures are printed rather than thrown, and the
 * stream is closed either way.
 */
package com.bellelor.simpleaop.utils

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

object FileUtil {

    fun writeDataToFile(file: File, data: String, append: Boolean = false) {
        if (file.exists() && !append) {
            file.delete()
        }

        if (!file.exists()) {
            file.parentFile.mkdirs()
        }

        var outputStream: OutputStream? = null

        try {
            outputStream = FileOutputStream(file, append)

            val byteArray = data.toByteArray()

            outputStream.write(byteArray)

        } catch (exception: Exception) {
            exception.printStackTrace()
        } finally {
            outputStream?.close()
        }
    }

}
