/*
 * Suppresses splash ads by hooking the fetch callbacks of a concrete dispatcher class. Each hook
 * calls the same object's onNoAD with a newly built AdError, so the ad flow ends as if nothing had
 * been served. install first resolves the dispatcher, listener, error class, onNoAD and the
 * AdError(int, String) constructor; if any is missing, both fetch hooks are reported lost through
 * skipAll and none is installed. A hook falls back to the original callback whenever onNoAD cannot
 * be fired.
 */
package dev.kugou.kugouhook.hooks

import dev.kugou.kugouhook.ClassResolver
import dev.kugou.kugouhook.HookManager
import dev.kugou.kugouhook.ModuleLog

import java.lang.reflect.Constructor
import java.lang.reflect.Method
import java.lang.reflect.Modifier

internal class SplashAdHooks(
    private val resolver: ClassResolver,
    private val hooks: HookManager,
    private val log: ModuleLog,
) {

    fun install() {
        val dispatcher = resolver.findClass(DISPATCHER)
        val listener = resolver.findClass(LISTENER)
        // Only a concrete implementation of the operation splash listener is hooked.
        if (dispatcher == null || listener == null || !listener.isAssignableFrom(dispatcher) ||
            Modifier.isAbstract(dispatcher.modifiers)
        ) {
            skipAll("concrete dispatcher ce.f not found")
            return
        }
        val errorCls = resolver.findClass(AD_ERROR)
        val noAd = concreteCallback(dispatcher, "onNoAD", errorCls)
        // Null when the AdError class is absent or declares no (int, String) constructor; both
        // cases lead to skipAll below.
        val errorCtor = errorCls?.let {
            runCatching { it.getDeclaredConstructor(Int::class.javaPrimitiveType, String::class.java) }.getOrNull()
        }
        if (noAd == null || errorCtor == null) {
            skipAll("onNoAD(AdError) or AdError(int, String) not found")
            return
        }
        // Each entry pairs a callback name with the class of its single parameter, and the hook
        // key is built exactly as in skipAll so installs and losses share names.
        FETCH_CALLBACKS.forEach { (callbackName, parameterClass) ->
            val sink = concreteCallback(dispatcher, callbackName, resolver.findClass(parameterClass))
            // The hook returns null only after onNoAD ran; otherwise chain.proceed delivers the ad
            // unchanged.
            hooks.install("splash.block.$callbackName", sink, requireVirtualOverride = true,
                interceptor = { chain ->
                    if (fireNoAd(chain.thisObject, noAd, errorCtor)) {   // report no-ad; drop the ad sink
                        log.info("blocked splash $callbackName (onNoAD returned)"); null
                    } else chain.proceed()
                })
        }
    }

    /**
     * Looks only at methods declared on owner itself with exactly one parameter of that type,
     * keeping one that is public, non-static, non-abstract and void; a null parameter class, a
     * missing method or a failed check all yield null.
     */
    private fun concreteCallback(owner: Class<*>, name: String, parameter: Class<*>?): Method? {
        val argument = parameter ?: return null
        return runCatching { owner.getDeclaredMethod(name, argument) }
            .getOrNull()
            ?.takeIf {
                it.returnType == Void.TYPE && Modifier.isPublic(it.modifiers) &&
                    !Modifier.isStatic(it.modifiers) && !Modifier.isAbstract(it.modifiers)
            }
    }

    // returns whether onNoAD was safely invoked; failure must not throw out of the ad chain
    private fun fireNoAd(self: Any?, noAd: Method, ctor: Constructor<*>): Boolean =
        self?.let {
            // A null receiver gives false without any call; exceptions from building the error or
            // from invoke, including ones thrown inside onNoAD, are logged and give false.
            runCatching { noAd.invoke(it, ctor.newInstance(NO_AD_CODE, "no ad")) }
                .onFailure { error ->
                    log.warn("fireNoAd failed; continuing original fetch callback: ${error.javaClass.simpleName}: ${error.message}")
                }
                .isSuccess
        } ?: false

    /**
     * One loss per fetch callback, under the same "splash.block.<name>" keys that install uses.
     */
    private fun skipAll(reason: String) =
        FETCH_CALLBACKS.keys.forEach { callbackName -> hooks.reportLoss("splash.block.$callbackName", reason) }

    companion object {
        private const val DISPATCHER = "ce.f"
        private const val LISTENER = "com.tencentmusic.ad.integration.operationsplash.operationSplash.controller.TMEOperSplashAdListener"
        private const val AD_ERROR = "com.tencentmusic.ad.integration.error.AdError"
        private const val NO_AD_CODE = 204

        /**
         * toMap keeps this insertion order, so hooks and loss reports follow it.
         */
        private val FETCH_CALLBACKS = listOf(
            "onADFetch" to "com.tencentmusic.ad.integration.operationsplash.operationSplash.TMEOperSplashAdAsset",
            "onADFetchWithResult" to "com.qq.e.tg.splash.SplashOrder",
        ).toMap()
    }
}
