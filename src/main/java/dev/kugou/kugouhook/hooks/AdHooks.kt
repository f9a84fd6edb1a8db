/*
 * Keeps ad beans out of lists and collapses ad card views by installing reflective hooks through
 * HookManager on CopyOnWriteArrayList insertion and on the listed binder classes. install() runs
 * three installers in turn, and each one returns or skips a step on a missing target, so one miss
 * does not stop the others. The add filter and the addAll hook both decide with isAdBean, which
 * checks the class-name suffix and then a String `module` field found up the superclass chain.
 * seenKinds lives in the companion object, so every AdHooks instance shares its once-per-class
 * logging.
 */
package dev.kugou.kugouhook.hooks

import android.view.View
import android.view.ViewGroup

import dev.kugou.kugouhook.ClassResolver
import dev.kugou.kugouhook.HookManager
import dev.kugou.kugouhook.ModuleLog

import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Ad hooks with two independent targets:
 *
 *  • Feed ads — `…AdBean` beans (or beans whose `module` ends in `_ad`) from the
 *    `newtingtab/bean` package. They are kept out of the feed by filtering
 *    `CopyOnWriteArrayList.add(E)` and `CopyOnWriteArrayList.addAll(Collection)`.
 *
 *  • Inner ad cards — the views built by the binders' `h0(LayoutInflater, ViewGroup)`
 *    and bound by their `g0(holder, bean)` are collapsed (layout `(0,0)` + GONE).
 */
class AdHooks(
    private val resolver: ClassResolver,
    private val hooks: HookManager,
    private val log: ModuleLog,
) {
    /**
     * The installers share no state with each other, so their order does not matter; a miss in one
     * still leaves the others installed.
     */
    fun install() {
        installAddFilter()
        installAddAllFilter()
        installInnerAdCardBlock()
    }

    // ── add / addAll filters (feed ads) ─────────────────────────────────────────

    private fun installAddFilter() {
        // A missing list class ends this installer silently, while a missing add overload is
        // reported through reportLoss.
        val listClass = resolver.findClass(COW_LIST) ?: return
        // add(E) as a boolean filter: returning true drops the element.
        val m = listClass.declaredMethods.firstOrNull {
            // CopyOnWriteArrayList declares both add(E) and add(int, E); the parameterCount of 1
            // selects add(E).
            it.name == "add" && it.parameterCount == 1
        } ?: run { hooks.reportLoss("ad.add.filter", "add(E) overload not found"); return }
        m.isAccessible = true
        hooks.installBooleanFilter("ad.add.filter", m) { args ->
            val first = args.firstOrNull()
            // Logging runs before the drop decision, so ad beans are logged too, with ad=true.
            if (first != null && looksLikeFeedList(args)) {
                val kind = first.javaClass.simpleName
                // Each feed bean class is logged once, for at most MAX_KINDS classes.
                if (seenKinds.size < MAX_KINDS && seenKinds.add(kind)) {
                    // Any reflection failure, a missing field or a non-String value yields null,
                    // which the log shows as "-".
                    val module = runCatching {
                        // A depth of 8 covers the bean's own class plus up to seven superclasses.
                        val field = first.javaClass.findFieldUpTo(8) { it.name == "module" }
                        val value = if (field != null) {
                            field.isAccessible = true
                            field.get(first)
                        } else {
                            null
                        }
                        value as? String
                    }.getOrNull()
                    log.info("feed bean: $kind module=${module ?: "-"} ad=${isAdBean(first)}")
                }
            }
            // Both tests must pass: for example, a `…AdBean` whose class is outside the feed bean
            // package is still added, and a plain String fails both tests.
            if (first != null && looksLikeFeedList(args) && isAdBean(first)) {
                log.info("blocked ad bean: " + first.javaClass.simpleName)
                true
            } else {
                false
            }
        }
    }

    /**
     * Unlike the add filter, a missing class or overload here reports nothing.
     */
    private fun installAddAllFilter() {
        // addAll(Collection): when feed ad beans are present, only the other elements are added.
        val listClass = resolver.findClass(COW_LIST) ?: return
        val m = listClass.declaredMethods.firstOrNull {
            it.name == "addAll" && it.parameterCount == 1
        } ?: return
        m.isAccessible = true
        hooks.install("ad.addAll.filter", m) { chain ->
            val incoming = chain.args.firstOrNull() as? Collection<*>
            // The cheap package test runs first, so items of other lists skip isAdBean's reflection.
            val feedAd = { item: Any? -> item != null && looksLikeFeedList(listOf(item)) && isAdBean(item) }
            // Counted once, so isAdBean's reflection is not run again by a separate any().
            val count = incoming?.count(feedAd) ?: 0
            // With no feed ad bean in the collection, the original addAll runs unchanged.
            if (incoming != null && count > 0) {
                log.info("blocked addAll containing $count ad bean(s)")
                @Suppress("UNCHECKED_CAST")
                val target = chain.thisObject as? MutableCollection<Any?>
                if (target != null) {
                    // Non-ad items are added one at a time. For example, [A, FooAdBean, null, B]
                    // leaves A and B in the list; nulls are dropped, and a failing add is
                    // swallowed.
                    for (item in incoming) {
                        if (item != null && !feedAd(item)) {
                            runCatching { target.add(item) }
                        }
                    }
                    // true is returned without calling the original addAll, even when no element
                    // was added.
                    return@install true
                }
                // Without a usable target, the original addAll runs and adds the ad beans as well.
                return@install chain.proceed()
            }
            chain.proceed()
        }
    }

    // ── inner ad cards ──────────────────────────────────────────────────────────

    private fun installInnerAdCardBlock() {
        // These Class objects are needed to compare h0's parameter types by identity.
        val layoutInflaterC = runCatching { Class.forName("android.view.LayoutInflater") }.getOrNull()
        val viewGroupC = runCatching { Class.forName("android.view.ViewGroup") }.getOrNull()
        if (layoutInflaterC == null || viewGroupC == null) {
            hooks.reportLoss("ad.innerCard.block", "inflater types unavailable"); return
        }

        // hooked counts every h0 and g0 hook across all binders, so with two binders it ranges
        // from 0 to 4; only a total of 0 is reported as a block-wide loss.
        var hooked = 0
        for (className in INNER_AD_BINDERS) {
            val cls = resolver.findClass(className) ?: run {
                hooks.reportLoss("ad.innerCard.block[$className]", "binder missing")
                continue
            }
            // For example, "…binder.c" becomes "c", giving labels such as ad.innerCard.create.c.
            val short = className.substringAfterLast('.')

            // h0(LayoutInflater, ViewGroup) creates the card's holder.
            val h0 = cls.declaredMethods.firstOrNull {
                it.name == "h0" && it.parameterCount == 2
                    && it.parameterTypes[0] == layoutInflaterC && it.parameterTypes[1] == viewGroupC
            } ?: run { hooks.reportLoss("ad.innerCard.create.$short", "h0(LayoutInflater, ViewGroup) not found"); continue }
            h0.isAccessible = true
            // Each binder gets its own flag, so each binder's first collapse is logged once.
            val createSeen = AtomicBoolean(false)
            hooks.install("ad.innerCard.create.$short", h0) { chain ->
                val holder = chain.proceed()
                collapse(holder, createSeen, "create/$short")
                holder
            }
            hooked++

            // g0(holder, bean) binds the card; the holder is collapsed again after binding.
            val g0 = cls.declaredMethods.firstOrNull {
                // g0 is matched only by name and parameter count, not by parameter types.
                it.name == "g0" && it.parameterCount == 2
            } ?: run { hooks.reportLoss("ad.innerCard.bind.$short", "g0(holder, bean) not found"); continue }
            g0.isAccessible = true
            hooks.install("ad.innerCard.bind.$short", g0, isVoid = true) { chain ->
                val result = chain.proceed()
                // getOrNull gives null when there are no arguments, and collapse ignores null;
                // passing null for seen and kind turns off bind-time logging.
                collapse(chain.args.getOrNull(0), null, null)
                result
            }
            hooked++
        }
        if (hooked == 0) hooks.reportLoss("ad.innerCard.block", "no ad binder hooked")
    }

    /** True when the first list element lives in the feed bean package. */
    private fun looksLikeFeedList(args: List<Any?>): Boolean {
        // Only the first argument is inspected; for add(E), that is the element being added.
        val first = args.firstOrNull() ?: return false
        return first.javaClass.name.startsWith("com.kugou.android.app.newtingtab.bean.")
    }

    /** An ad bean: class named `…AdBean`, or an entry whose `module` ends in `_ad`. */
    fun isAdBean(bean: Any): Boolean {
        // For example, a class named "BannerAdBean" matches at once, without any field reflection.
        if (bean.javaClass.simpleName.endsWith(AD_CLASS_MARK)) return true
        return runCatching {
            var c: Class<*>? = bean.javaClass
            var f: Field? = null
            var d = 0
            // This is the same eight-class walk that findFieldUpTo performs.
            while (c != null && d < 8) {
                f = c.declaredFields.firstOrNull { it.name == "module" }
                if (f != null) break
                c = c.superclass
                d++
            }
            // A bean with no `module` field counts as non-ad; a non-String value also gives false
            // through the `as?` cast.
            val field = f ?: return@runCatching false
            field.isAccessible = true
            (field.get(bean) as? String)?.endsWith(AD_MODULE_MARK) == true
        }.getOrDefault(false)
    }

    /**
     * Collapses a holder's `itemView` to a zero-size, GONE view. When [seen] and
     * [kind] are given, the first collapse is logged.
     */
    private fun collapse(holder: Any?, seen: AtomicBoolean?, kind: String?) {
        runCatching {
            // getField finds only public fields, inherited ones included; a holder without a
            // public itemView throws, and runCatching swallows it. The `return` leaves collapse,
            // because runCatching is inline.
            val itemView = holder?.javaClass?.getField("itemView")?.get(holder) as? View ?: return
            // A plain ViewGroup.LayoutParams replaces any parent-specific subclass, with width and
            // height both 0.
            itemView.layoutParams = ViewGroup.LayoutParams(0, 0)
            itemView.visibility = View.GONE
            // compareAndSet lets only one caller win, so the message appears once even with
            // concurrent collapses.
            if (seen != null && kind != null && seen.compareAndSet(false, true)) {
                log.info("collapsed inner ad card (${kind})")
            }
        }
    }

    /** Searches declared fields up the superclass chain, at most [maxDepth] classes deep. */
    private fun Class<*>.findFieldUpTo(maxDepth: Int, match: (Field) -> Boolean): Field? {
        // maxDepth counts the starting class, so a maxDepth of 0 returns null at once.
        var c: Class<*>? = this
        var d = 0
        while (c != null && d < maxDepth) {
            c.declaredFields.firstOrNull(match)?.let { return it }
            c = c.superclass
            d++
        }
        return null
    }

    companion object {
        const val ADAPTER = "com.kugou.android.app.newtingtab.mc"
        const val ADAPTER_DATA_FIELD = "r"
        const val AD_CLASS_MARK = "AdBean"
        const val AD_MODULE_MARK = "_ad"
        /**
         * MAX_KINDS is the cap that the add filter checks against seenKinds.size before logging a
         * new class.
         */
        const val MAX_KINDS = 40

        const val COW_LIST = "java.util.concurrent.CopyOnWriteArrayList"

        /**
         * Each binder is resolved and hooked independently, and each miss is reported under its
         * own label.
         */
        val INNER_AD_BINDERS = listOf(
            "com.kugou.android.app.newtingtab.binder.c",
            "com.kugou.android.app.newtingtab.binder.d",
        )

        /** Feed bean class names that have already been logged. */
        val seenKinds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
