/*
 * Resolves one host class and hooks a no-argument void entry plus two single-argument void writers
 * on it, with handlers that return null and never call chain.proceed(). install() runs the request
 * gate first and then the write gate. Each gate resolves the host on its own, and only the request
 * gate reports a missing host. findWriter picks each writer by name and shape, and uses the
 * expected parameter type only to choose among overloads.
 */
package dev.kugou.kugouhook.hooks

import dev.kugou.kugouhook.ClassResolver
import dev.kugou.kugouhook.HookManager
import dev.kugou.kugouhook.ModuleLog

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Comment-section ads in `CommentADFragment`. The request gate skips `ZT()`, so
 * no ad request is issued; the write gates additionally drop the ad writes
 * `cU` (taking `a$b`) and `dU` (taking `a$e`).
 */
class CommentAdHooks(
    private val resolver: ClassResolver,
    private val hooks: HookManager,
    private val log: ModuleLog,
) {
    fun install() {
        installRequestGate()
        installWriteGate()
    }

    private fun installRequestGate() {
        val host = resolver.findClass(HOST) ?: run {
            hooks.reportLoss("comment.flow.gate", "CommentADFragment not found"); return
        }
        val m = host.declaredMethods.firstOrNull {
            it.name == ENTRY && it.parameterCount == 0 && it.returnType == Void.TYPE
        } ?: run {
            hooks.reportLoss("comment.flow.gate", "ZT() not found on ${host.simpleName}"); return
        }
        m.isAccessible = true
        // ZT() is skipped entirely; only the first skip is logged.
        val flag = AtomicBoolean(false)
        hooks.install("comment.flow.gate", m, isVoid = true) { _ ->
            if (flag.compareAndSet(false, true)) {
                log.info("blocked comment flow ad (ZT -> no request)")
            }
            null
        }
    }

    private fun installWriteGate() {
        // A missing host is reported only under comment.flow.gate, by the request gate.
        val host = resolver.findClass(HOST) ?: return
        for ((writerName, typeName) in WRITERS) {
            val label = "comment.flow.drop.$writerName"
            // A writer that is not found is skipped without calling reportLoss.
            val m = findWriter(host, writerName, typeName) ?: continue
            // Unlike the request gate, this handler logs on every call.
            hooks.install(label, m, isVoid = true) { _ ->
                log.info("dropped comment flow ad write ($writerName)")
                null
            }
        }
    }

    /**
     * The single-parameter `void <writerName>(…)` writer, preferring the one whose
     * parameter is [typeName] and otherwise taking the first match.
     */
    private fun findWriter(host: Class<*>, writerName: String, typeName: String): Method? {
        val matches = host.declaredMethods.filter {
            it.name == writerName && it.parameterCount == 1 && it.returnType == Void.TYPE
        }
        if (matches.isEmpty()) return null
        // Passing false loads the class without running its static initializers, and the host's
        // loader is used for the lookup; a failure leaves beanClass null, so the first match is chosen.
        val beanClass = runCatching { Class.forName(typeName, false, host.classLoader) }.getOrNull()
        // Comparison is by identity. For example, with two cU overloads, the one whose parameter
        // is exactly a$b wins.
        return (matches.firstOrNull { beanClass != null && it.parameterTypes[0] === beanClass }
            ?: matches.first()).apply { isAccessible = true }
    }

    companion object {
        const val HOST = "com.kugou.android.app.player.comment.CommentADFragment"
        const val ENTRY = "ZT"
        val WRITERS = listOf(
            "cU" to "com.kugou.android.ads.model.bean.a\$b",
            "dU" to "com.kugou.android.ads.model.bean.a\$e",
        )
    }
}
