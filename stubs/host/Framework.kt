/*
 * Stand-in for the Xposed framework, which cannot run on this machine. It loads the built module
 * .apk through a child class loader of its own, creates each entry named in
 * META-INF/xposed/java_init.list and tells it that a package has loaded, with a fresh data folder.
 * It keeps the hooks that the module places, and call() runs a hooked method or constructor
 * through their interceptors, the original running by reflection at the end of the chain.
 */
package standin

import android.content.pm.ApplicationInfo
import android.util.Log

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModuleInterface

import java.io.File
import java.lang.reflect.Constructor
import java.lang.reflect.Executable
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.net.URLClassLoader
import java.nio.file.Files
import java.util.zip.ZipFile

class Framework(private val apk: File = File(System.getProperty("kugouhook.apk", "target/kugouhook.apk"))) :
    XposedInterface {

    val dataDir: File = Files.createTempDirectory("kugou-data").toFile()
    val logs = mutableListOf<String>()
    val hooks = LinkedHashMap<Executable, MutableList<XposedInterface.Interceptor>>()

    override fun log(priority: Int, tag: String, msg: String) {
        val line = "${"VDIWE"[priority - Log.VERBOSE]}/$tag: $msg"
        logs += line
        println(line)
    }

    override fun hook(origin: Executable, interceptor: XposedInterface.Interceptor) {
        hooks.getOrPut(origin) { mutableListOf() } += interceptor
    }

    fun load(packageName: String = "com.kugou.android", hostLoader: ClassLoader = javaClass.classLoader) {
        val loader = ModuleLoader(apk, javaClass.classLoader)
        val entries = ZipFile(apk).use { zip ->
            zip.getInputStream(zip.getEntry("META-INF/xposed/java_init.list")).reader().readLines()
        }
        val info = ApplicationInfo().also { it.packageName = packageName; it.dataDir = dataDir.path }
        val param = object : XposedModuleInterface.PackageLoadedParam {
            override val packageName = packageName
            override val classLoader = hostLoader
            override val applicationInfo = info
        }
        for (name in entries.map { it.trim() }.filter { it.isNotEmpty() }) {
            val entry = loader.loadClass(name).getConstructor(XposedInterface::class.java).newInstance(this)
            (entry as XposedModuleInterface).onPackageLoaded(param)
        }
    }

    fun call(target: Executable, thisObject: Any?, vararg args: Any?): Any? =
        Call(target, thisObject, args.toList(), hooks[target].orEmpty(), 0).proceed()

    private class Call(
        val target: Executable,
        override val thisObject: Any?,
        override val args: List<Any?>,
        val interceptors: List<XposedInterface.Interceptor>,
        val next: Int,
    ) : XposedInterface.Chain {
        override fun proceed(): Any? {
            if (next < interceptors.size) {
                return interceptors[next].intercept(Call(target, thisObject, args, interceptors, next + 1))
            }
            target.isAccessible = true
            try {
                return when (target) {
                    is Method -> target.invoke(thisObject, *args.toTypedArray())
                    else -> (target as Constructor<*>).newInstance(*args.toTypedArray())
                }
            } catch (e: InvocationTargetException) {
                throw e.targetException
            }
        }
    }

    /** Looks in the .apk first, so the module's classes come from it and not from the class path. */
    private class ModuleLoader(apk: File, parent: ClassLoader) : URLClassLoader(arrayOf(apk.toURI().toURL()), parent) {
        override fun loadClass(name: String, resolve: Boolean): Class<*> = synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name) ?: runCatching { findClass(name) }.getOrNull() ?: super.loadClass(name, resolve)
        }
    }
}

/** What the host stand-ins did, in order; each one is printed too. */
object HostEvents {
    val seen = mutableListOf<String>()

    fun did(what: String) {
        seen += what
        println("host: $what")
    }
}
