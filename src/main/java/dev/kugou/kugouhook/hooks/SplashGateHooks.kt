/*
 * Forces a boolean helper method taking a SplashV4 to return false, logging only its first
 * suppression. If the helper class, SplashV4 or a boolean e(SplashV4) cannot be found, the loss is
 * reported under "splash.gate.content" and nothing is hooked.
 */
package dev.kugou.kugouhook.hooks

import dev.kugou.kugouhook.ClassResolver
import dev.kugou.kugouhook.HookManager
import dev.kugou.kugouhook.ModuleLog

import java.util.concurrent.atomic.AtomicBoolean

/**
 * App-level gate that suppresses the operation splash by forcing yk0.g.e(SplashV4) to return false.
 */
internal class SplashGateHooks(
    private val resolver: ClassResolver,
    private val hooks: HookManager,
    private val log: ModuleLog,
) {

    fun install() {
        installContentGate()
    }

    private fun installContentGate() {
        val helper = resolver.findClass(GATE_HELPER)
        val splashV4 = resolver.findClass(SPLASH_V4)
        if (helper == null || splashV4 == null) {
            hooks.reportLoss("splash.gate.content", "gate helper or SplashV4 not found"); return
        }
        // Matches only a method declared on the helper itself with exactly this parameter; the
        // return check rejects any e returning something other than primitive boolean.
        val gate = runCatching { helper.getDeclaredMethod("e", splashV4) }.getOrNull()
            ?.takeIf { it.returnType == java.lang.Boolean.TYPE }
        if (gate == null) {
            hooks.reportLoss("splash.gate.content", "yk0.g.e(SplashV4) not found"); return
        }
        val blocked = AtomicBoolean() // only announce the first suppression
        // Every call returns false; compareAndSet lets just one caller log, even when calls race
        // across threads.
        hooks.install("splash.gate.content", gate) { _ ->
            if (blocked.compareAndSet(false, true)) log.info("blocked operation splash (content gate -> false)")
            false
        }
    }

    private companion object {
        const val GATE_HELPER = "yk0.g"
        const val SPLASH_V4 = "com.kugou.android.splash.entity.v4.SplashV4"
    }
}
