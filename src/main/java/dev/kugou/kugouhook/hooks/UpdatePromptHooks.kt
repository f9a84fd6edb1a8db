/*
 * Hooks the upgrade manager's builder k(Activity, detail, boolean) and skips it when the boolean
 * is false and the detail's o() is not true and its b() is not 1. Lookup is all-or-nothing: if the
 * class, the builder, or either accessor with its exact return type is missing, hooks.reportLoss
 * records the loss under update.autoPrompt and no hook is installed. When the call is skipped, the
 * interceptor returns null without proceed(), so the builder body does not run.
 */
package dev.kugou.kugouhook.hooks

import android.app.Activity

import dev.kugou.kugouhook.ClassResolver
import dev.kugou.kugouhook.HookManager
import dev.kugou.kugouhook.ModuleLog

import io.github.libxposed.api.XposedInterface

import java.lang.reflect.Method
import java.util.concurrent.atomic.AtomicBoolean

/** Suppresses the automatic update prompt; forced updates still pass through. */
class UpdatePromptHooks(
    private val resolver: ClassResolver,
    private val hooks: HookManager,
    private val log: ModuleLog,
) {
    fun install() = installUpdateDialogGate()

    private fun installUpdateDialogGate() {
        val managerClass =
            resolver.findClass("com.kugou.version.upgrade.b") ?: return hooks.reportLoss(
                "update.autoPrompt",
                "version upgrade manager not found",
            )
        // Match the dialog builder `k` by its full shape `(Activity, ?, boolean)`, not by name alone.
        val booleanType = java.lang.Boolean.TYPE
        // declaredMethods has no defined order, so if several methods match this shape, which one
        // is hooked is not fixed.
        val dialog = managerClass.declaredMethods.firstOrNull {
            it.name == "k" && it.parameterCount == 3 &&
                it.parameterTypes[0] == Activity::class.java && it.parameterTypes[2] == booleanType
        } ?: return hooks.reportLoss(
            "update.autoPrompt",
            "upgrade dialog builder k(Activity, ?, boolean) not found",
        )
        dialog.isAccessible = true
        // Accessors are looked up on the declared parameter type, so methods that only a runtime
        // subclass declares are not considered.
        val detailType = dialog.parameterTypes[1]
        val force = zeroArg(detailType, "o", booleanType)
        val typeCode = zeroArg(detailType, "b", Integer.TYPE)
        if (force == null || typeCode == null) {
            // Don't fall back to guessed names.
            return hooks.reportLoss(
                "update.autoPrompt",
                "forced-update accessors o()/b() not found on ${detailType.name}; refusing to guess",
            )
        }
        force.isAccessible = true
        typeCode.isAccessible = true
        // Limits the suppression message to one line per install, even when threads race.
        val warned = AtomicBoolean()
        hooks.install(
            "update.autoPrompt",
            dialog,
            interceptor = XposedInterface.Interceptor { chain ->
                val showRequested = (chain.args[2] as? Boolean) ?: false
                val detail = chain.args[1]
                // A missing detail or an unreadable one counts as a forced update.
                val needsUpdate =
                    detail == null ||
                        runCatching {
                            // Example: o() false and b() 2 with show false means the call is
                            // suppressed; if either invoke throws, getOrDefault(true) lets the
                            // builder run.
                            force.invoke(detail) == true || typeCode.invoke(detail) == 1
                        }.getOrDefault(true)
                if (!showRequested && !needsUpdate) {
                    if (warned.compareAndSet(false, true)) log.info("suppressed automatic update prompt")
                    null
                } else {
                    chain.proceed()
                }
            },
        )
    }

    /**
     * getDeclaredMethod finds only a no-argument method declared on owner itself; a wrong return
     * type yields null, the same as a missing method.
     */
    private fun zeroArg(
        owner: Class<*>,
        name: String,
        type: Class<*>,
    ): Method? = runCatching { owner.getDeclaredMethod(name) }.getOrNull()?.takeIf { it.returnType == type }
}
