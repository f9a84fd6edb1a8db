/*
 * Reports the module's version by opening its own APK as a zip and parsing the module.prop entry
 * as key=value lines. ownApkPath finds the APK through this class's code source, and describe
 * turns that path into a one-line summary. Both catch failures and return null or an "unknown"
 * text instead.
 */
package dev.kugou.kugouhook

import java.io.File
import java.util.zip.ZipFile

/**
 * Read `version` / `versionCode` from the module's bundled META-INF/xposed/module.prop.
 */
internal object ModuleMeta {

    private const val ENTRY = "META-INF/xposed/module.prop"

    /**
     * Returns a human-readable summary like
     *   "<version> (versionCode=<code>) apk=<path>"
     * or
     *   "unknown (META-INF/xposed/module.prop missing) apk=<path>"
     * on failure — never throws, so callers can log it unconditionally.
     */
    fun describe(apkPath: String?): String {
        if (apkPath.isNullOrEmpty()) {
            return "unknown (module APK path unavailable)"
        }
        return runCatching {
            ZipFile(apkPath).use { zip ->
                val entry = zip.getEntry(ENTRY)
                    ?: return@runCatching "unknown (META-INF/xposed/module.prop missing) apk=$apkPath"
                val text = zip.getInputStream(entry).use { it.readBytes().toString(Charsets.UTF_8) }
                // Lines with no '=' or starting with '=' are dropped, "a=b=c" gives key "a" and
                // value "b=c", and a repeated key keeps its last value.
                val props = text.lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .mapNotNull { line ->
                        val idx = line.indexOf('=').takeIf { it > 0 } ?: return@mapNotNull null
                        line.substring(0, idx).trim() to line.substring(idx + 1).trim()
                    }
                    .toMap()
                val version = props["version"] ?: "?"
                val versionCode = props["versionCode"] ?: "?"
                "$version (versionCode=$versionCode) apk=$apkPath"
            }
        }.getOrElse { e ->
            "unknown (${e.javaClass.simpleName}: ${e.message}) apk=$apkPath"
        }
    }

    /** Path of this module's own APK as seen by the running process. */
    fun ownApkPath(): String? = runCatching {
        // The return exits ownApkPath with null when there is no protection domain, code source or
        // location.
        val location = ModuleMeta::class.java.protectionDomain?.codeSource?.location
            ?: return null
        // Only a location ending in .apk is returned, so a directory or jar gives null.
        File(location.toURI()).path.takeIf { it.endsWith(".apk") }
    }.getOrNull()
}
