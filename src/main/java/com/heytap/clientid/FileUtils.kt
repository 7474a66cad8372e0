package com.heytap.clientid

import java.io.File
import java.nio.charset.Charset

/**
 * The file reads and writes that ClientIdUtils makes for its id files.
 */
object FileUtils {
    fun readFile(file: File): String? {
        // Gives null, not "", when the path is missing or is a directory.
        return if (file.isFile) file.readText(Charsets.UTF_8) else null
    }

    fun readFileWithCharset(path: String, charset: String): String? {
        val file = File(path)
        return if (file.isFile) file.readText(Charset.forName(charset)) else null
    }

    fun writeFile(content: ByteArray, file: File) {
        // Parent folders are made first. An existing file is overwritten.
        file.parentFile?.mkdirs()
        file.writeBytes(content)
    }
}
