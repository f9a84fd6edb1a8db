/*
 * Sends each message to up to three places: the Xposed framework log when a module is present,
 * Android logcat under one tag, and, once statusFile is set, a timestamped line appended to that
 * file. The level methods differ only in priority and label, and error adds the throwable's
 * details to the text.
 */
package dev.kugou.kugouhook

import android.util.Log
import io.github.libxposed.api.XposedModule
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ModuleLog(private val module: XposedModule?) {

    /**
     * Volatile so that a file set on one thread is seen by loggers on other threads; while null,
     * nothing is written to a file.
     */
    @Volatile
    var statusFile: File? = null

    private val ts = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    fun debug(msg: String) {
        module?.log(Log.DEBUG, TAG, msg)
        Log.d(TAG, msg)
        file("DEBUG", msg)
    }

    fun info(msg: String) {
        module?.log(Log.INFO, TAG, msg)
        Log.i(TAG, msg)
        file("INFO", msg)
    }

    fun warn(msg: String) {
        module?.log(Log.WARN, TAG, msg)
        Log.w(TAG, msg)
        file("WARN", msg)
    }

    fun error(msg: String, t: Throwable? = null) {
        // With t = IOException("disk full") the text becomes msg + " :: IOException: disk full";
        // with no t, nothing is added.
        val extra = t?.let { " :: ${it.javaClass.simpleName}: ${it.message}" } ?: ""
        module?.log(Log.ERROR, TAG, msg + extra)
        Log.e(TAG, msg + extra)
        file("ERROR", msg + extra)
    }

    // Appends to the status file if one is set; write failures are ignored.
    private fun file(level: String, msg: String) {
        val f = statusFile ?: return
        runCatching {
            f.appendText(fmt(level, msg) + "\n")
        }
    }

    private fun fmt(level: String, msg: String): String = "${synchronized(ts) { ts.format(Date()) }} [$level] $msg"

    companion object { const val TAG = "KugouHook" }
}
