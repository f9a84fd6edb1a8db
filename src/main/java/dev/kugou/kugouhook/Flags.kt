/*
 * Reads the module's switches from kugouhook.flags, key=value lines in the host's data folder,
 * anew on every call. The last line whose key matches decides, and only the value 1 is on; a
 * missing or unreadable file, a missing key or any other value is off.
 */
package dev.kugou.kugouhook

import java.io.File

class Flags(private val file: File) {

    fun enabled(key: String): Boolean = runCatching {
        file.readLines()
            .lastOrNull { it.substringBefore('=', "").trim() == key }
            ?.substringAfter('=')?.trim() == "1"
    }.getOrDefault(false)
}
