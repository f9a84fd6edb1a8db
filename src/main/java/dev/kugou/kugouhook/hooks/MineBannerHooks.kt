/*
 * Hooks two methods of one delegate class, a value-returning single-argument i and a
 * single-argument void i0. Their handlers log and return null without calling chain.proceed(). A
 * missing delegate is reported and ends install(), while a missing i is reported and install()
 * still goes on to i0.
 */
package dev.kugou.kugouhook.hooks

import dev.kugou.kugouhook.ClassResolver
import dev.kugou.kugouhook.HookManager
import dev.kugou.kugouhook.ModuleLog

/**
 * My-tab ad banner in `MineAdBannerMainDelegate`: the data read `i(…)` returns
 * null, and the void write `i0(…)` is skipped.
 */
class MineBannerHooks(
    private val resolver: ClassResolver,
    private val hooks: HookManager,
    private val log: ModuleLog,
) {
    fun install() {
        val delegate = resolver.findClass(DELEGATE) ?: run {
            hooks.reportLoss("mine.banner.block", "delegate class missing"); return
        }
        // i(x) with a return value is the data read; it is replaced to return null.
        val read = delegate.declaredMethods.firstOrNull {
            // The non-void return type separates this i from any void overload with the same name
            // and arity.
            it.name == "i" && it.parameterCount == 1 && it.returnType != Void.TYPE
        }
        if (read == null) {
            hooks.reportLoss("mine.banner.nullData", "i(delegate) not found")
        } else {
            read.isAccessible = true
            // The handler logs on every call, with no once-only flag.
            hooks.install("mine.banner.nullData", read) { _ ->
                log.info("blocked mine banner data (i -> null)")
                null
            }
        }
        // i0(x) must return void; the write is dropped.
        val write = delegate.declaredMethods.firstOrNull {
            it.name == "i0" && it.parameterCount == 1
        }
        // Only the first single-parameter i0 is examined, so a void overload listed after a
        // non-void one is never hooked. A missing i0 ends silently, while a non-void i0 is
        // reported.
        if (write == null || write.returnType != Void.TYPE) {
            if (write != null) hooks.reportLoss("mine.banner.dropWrite", "i0 is not void")
            return
        }
        write.isAccessible = true
        hooks.install("mine.banner.dropWrite", write, isVoid = true) { _ ->
            log.info("dropped mine banner write (i0)")
            null
        }
    }

    companion object {
        const val DELEGATE = "com.kugou.android.ads.mine.dynamicbannerad.MineAdBannerMainDelegate"
    }
}
