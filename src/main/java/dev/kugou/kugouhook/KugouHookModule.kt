/*
 * The module's entry, named in META-INF/xposed/java_init.list. When the host music app loads, it
 * starts the log with a status file beside kugouhook.flags in the host's data folder, logs the
 * module's version and installs every hook class; other packages are left alone.
 */
package dev.kugou.kugouhook

import dev.kugou.kugouhook.hooks.AdHooks
import dev.kugou.kugouhook.hooks.CommentAdHooks
import dev.kugou.kugouhook.hooks.MineBannerHooks
import dev.kugou.kugouhook.hooks.SplashAdHooks
import dev.kugou.kugouhook.hooks.SplashGateHooks
import dev.kugou.kugouhook.hooks.UiProbeHooks
import dev.kugou.kugouhook.hooks.UpdatePromptHooks

import io.github.libxposed.api.XposedInterface
import io.github.libxposed.api.XposedModule
import io.github.libxposed.api.XposedModuleInterface

import java.io.File

class KugouHookModule(base: XposedInterface) : XposedModule(base) {

    override fun onPackageLoaded(param: XposedModuleInterface.PackageLoadedParam) {
        if (param.packageName != HOST_PACKAGE) return
        val dataDir = File(param.applicationInfo.dataDir)
        val log = ModuleLog(this).apply { statusFile = File(dataDir, "kugouhook.status") }
        log.info("loaded into ${param.packageName}: ${ModuleMeta.describe(ModuleMeta.ownApkPath())}")
        val resolver = ClassResolver(param.classLoader)
        val hooks = HookManager(this, log)
        val flags = Flags(File(dataDir, "kugouhook.flags"))
        AdHooks(resolver, hooks, log).install()
        CommentAdHooks(resolver, hooks, log).install()
        MineBannerHooks(resolver, hooks, log).install()
        SplashAdHooks(resolver, hooks, log).install()
        SplashGateHooks(resolver, hooks, log).install()
        UpdatePromptHooks(resolver, hooks, log).install()
        UiProbeHooks(resolver, hooks, log, flags).install()
    }

    companion object {
        const val HOST_PACKAGE = "com.kugou.android"
    }
}
