/*
 * Looks host classes up by name through the host app's class loader, without running their
 * static initializers; a class that is absent or cannot be linked gives null.
 */
package dev.kugou.kugouhook

class ClassResolver(private val loader: ClassLoader) {

    fun findClass(name: String): Class<*>? = runCatching { Class.forName(name, false, loader) }.getOrNull()
}
