/*
 * Places the module's hooks through the Xposed framework, each under a label, and reports every
 * hook that cannot be placed as a loss. A null target is a loss, or, for a probe, only a note that
 * it is unavailable; requireVirtualOverride places a hook only on an instance method that
 * overrides a supertype's, and an isVoid hook always returns null.
 */
package dev.kugou.kugouhook

import io.github.libxposed.api.XposedInterface
import java.lang.reflect.Executable
import java.lang.reflect.Method
import java.lang.reflect.Modifier

class HookManager(private val xposed: XposedInterface, private val log: ModuleLog) {

    /** The interceptor comes as [interceptor] or as a trailing lambda. */
    fun install(
        label: String,
        target: Executable?,
        isVoid: Boolean = false,
        probe: Boolean = false,
        requireVirtualOverride: Boolean = false,
        interceptor: XposedInterface.Interceptor,
    ) {
        if (target == null) {
            if (probe) log.info("$label unavailable") else reportLoss(label, "target not found")
            return
        }
        if (requireVirtualOverride && !(target is Method && overridesSupertype(target))) {
            return reportLoss(label, "${target.name} overrides no supertype method")
        }
        val hook = if (isVoid) XposedInterface.Interceptor { interceptor.intercept(it); null } else interceptor
        xposed.hook(target, hook)
        log.debug("hooked $label: $target")
    }

    /** When [filter] says true for a call's arguments, the original does not run. */
    fun installBooleanFilter(label: String, method: Method, filter: (List<Any?>) -> Boolean) =
        install(label, method) { chain -> if (filter(chain.args)) false else chain.proceed() }

    fun reportLoss(label: String, reason: String) = log.warn("hook lost: $label ($reason)")

    private fun overridesSupertype(method: Method): Boolean {
        if (Modifier.isStatic(method.modifiers)) return false
        val pending = ArrayDeque(supertypes(method.declaringClass))
        while (pending.isNotEmpty()) {
            val type = pending.removeFirst()
            val parent = runCatching { type.getDeclaredMethod(method.name, *method.parameterTypes) }.getOrNull()
            if (parent != null && !Modifier.isStatic(parent.modifiers) && !Modifier.isPrivate(parent.modifiers)) {
                return true
            }
            pending.addAll(supertypes(type))
        }
        return false
    }

    private fun supertypes(type: Class<*>): List<Class<*>> = listOfNotNull(type.superclass) + type.interfaces
}
