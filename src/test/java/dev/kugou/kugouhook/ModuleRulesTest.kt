/*
 * Checks the rules under the jobs without the framework. It runs ModuleMeta.describe against small
 * zip files built on the spot, writes ModuleLog error lines to a status file, and reads Flags from
 * a file that is rewritten between reads. Each test instance has its own temporary directory, and
 * apk() overwrites the same m.apk on each call.
 */
package dev.kugou.kugouhook

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The rules under the jobs: the module's version, the log's error text and the flags file. */
@RunWith(RobolectricTestRunner::class)
class ModuleRulesTest {
    private val dir = Files.createTempDirectory("kugou-rules").toFile()

    /**
     * Closing the stream through use finishes the archive, so it can be read back as a zip.
     */
    private fun apk(entry: String, text: String) = File(dir, "m.apk").apply {
        ZipOutputStream(outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(entry))
            zip.write(text.toByteArray())
        }
    }

    @Test
    fun describeWithoutModuleProp() {
        val apk = apk("classes.dex", "")
        // An .apk without module.prop names the missing entry and keeps the path, while a null
        // path has no apk= part.
        assertEquals("unknown (META-INF/xposed/module.prop missing) apk=$apk", ModuleMeta.describe(apk.path))
        assertEquals("unknown (module APK path unavailable)", ModuleMeta.describe(null))
        // An absent file gives the exception's simple name.
        assertTrue(ModuleMeta.describe(File(dir, "absent.apk").path).startsWith("unknown (NoSuchFileException: "))
    }

    @Test
    fun describeSkipsOddLinesAndKeepsTheLastValue() {
        // "=1.0" has an empty key and "version" has no '=', so both lines are skipped. The value
        // is split at the first '=' and trimmed, which keeps "2=beta", and the later versionCode=4
        // beats 3.
        val apk = apk("META-INF/xposed/module.prop", "=1.0\nversion\n version = 2=beta \nversionCode=3\nversionCode=4\n")
        assertEquals("2=beta (versionCode=4) apk=$apk", ModuleMeta.describe(apk.path))
        // Missing keys show as ?.
        assertEquals("? (versionCode=?) apk=$apk", ModuleMeta.describe(apk("META-INF/xposed/module.prop", "name=x").path))
    }

    @Test
    fun errorAddsTheThrowableOnlyWhenGiven() {
        // A null framework is passed, so only the status file is checked.
        val log = ModuleLog(null).apply { statusFile = File(dir, "status") }
        log.error("write failed", IOException("disk full"))
        log.error("no ad")
        val lines = File(dir, "status").readLines()
        // A throwable is appended after " :: " as its simple class name and message.
        assertTrue(lines[0].endsWith(" [ERROR] write failed :: IOException: disk full"))
        assertTrue(lines[1].endsWith(" [ERROR] no ad"))
    }

    @Test
    fun flagsTakeTheLastTrimmedLineAndOnlyOne() {
        val file = File(dir, "kugouhook.flags")
        // There is no file yet, so reading fails and gives false.
        assertFalse(Flags(file).enabled("ui.probe"))
        file.writeText("ui.probe=0\nnoise\n ui.probe = 1 \nother=true\n")
        val flags = Flags(file)
        // The last ui.probe line wins over the earlier 0, once spaces around key and value are
        // trimmed.
        assertTrue(flags.enabled("ui.probe"))
        // "true" is not "1", and "noise" has no '=', so its key is empty and never matches.
        assertFalse(flags.enabled("other"))
        assertFalse(flags.enabled("noise"))
    }
}
