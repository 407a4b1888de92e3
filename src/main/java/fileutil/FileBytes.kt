/*
 * Writes a byte array to a file, overwriting existing contents, and closes the stream even if the
 * write throws.
 */
package fileutil

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class FileBytes : FileBase() {
    companion object {
        @JvmStatic
        @Throws(IOException::class)
        fun writeBytes(file: File, array: ByteArray) {
            return FileOutputStream(file).use { it.write(array) }
        }
    }
}
