/*
 * Stand-in for the libxposed API (io.github.libxposed:api), which no registry here serves: only
 * the members this module calls, written from its callers. The framework provides the real
 * classes at run time, so the module's .apk leaves this package out.
 */
package io.github.libxposed.api

import android.content.pm.ApplicationInfo
import java.lang.reflect.Executable

/** What the framework offers a module: its log and its hooks. */
interface XposedInterface {
    fun log(priority: Int, tag: String, msg: String)

    /** Runs [interceptor] around every later call of [origin]. */
    fun hook(origin: Executable, interceptor: Interceptor)

    fun interface Interceptor {
        fun intercept(chain: Chain): Any?
    }

    /** One hooked call: its receiver, its arguments, and proceed() for the rest of the chain. */
    interface Chain {
        val thisObject: Any?
        val args: List<Any?>
        fun proceed(): Any?
    }
}

/** The framework's calls into a module. */
interface XposedModuleInterface {
    fun onPackageLoaded(param: PackageLoadedParam) {}

    interface PackageLoadedParam {
        val packageName: String
        val classLoader: ClassLoader
        val applicationInfo: ApplicationInfo
    }
}

/** What a module extends: each XposedInterface call is handed on to the framework. */
abstract class XposedModule(base: XposedInterface) : XposedInterface by base, XposedModuleInterface
