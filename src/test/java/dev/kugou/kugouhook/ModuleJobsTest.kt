package dev.kugou.kugouhook

import android.app.Activity
import android.view.View

import ce.f
import com.kugou.version.upgrade.UpgradeDetail

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

import standin.Framework
import standin.HostApp
import standin.HostEvents

import java.io.File

/** Each job, played through the built module .apk as the framework stand-in loads it. */
@RunWith(RobolectricTestRunner::class)
class ModuleJobsTest {
    /**
     * JUnit makes a new test instance for each test, so each test starts with its own temporary
     * data folder, logs and hooks.
     */
    private val framework = Framework()

    /**
     * Without this, events from an earlier test would break the exact list comparisons below.
     */
    @Before
    fun clearHost() = HostEvents.seen.clear()

    /**
     * A null flags argument leaves no kugouhook.flags, which Flags reads as every switch off.
     * Robolectric's setup() drives the Activity to resumed, so dialogs and windows can use it.
     */
    private fun start(flags: String? = null, on: Framework = framework): HostApp {
        flags?.let { File(on.dataDir, "kugouhook.flags").writeText(it) }
        on.load()
        return HostApp(on, Robolectric.buildActivity(Activity::class.java).setup().get())
    }

    /**
     * Matches by substring against the default framework's lines only, so it cannot see what
     * another Framework, such as probed, logged.
     */
    private fun logged(text: String) = framework.logs.any { text in it }

    @Test
    fun moduleStartLogsItsVersionAndLeavesOtherPackagesAlone() {
        start()
        // The path after apk= varies between builds, so only the prefix is matched.
        assertTrue(logged("loaded into com.kugou.android: 1.0 (versionCode=1) apk="))
        // The module returns at once for any package except com.kugou.android, so this load places
        // no hook and logs nothing.
        val other = Framework().apply { load("com.other.app") }
        assertEquals(emptyMap<Any, Any>(), other.hooks)
        assertEquals(emptyList<String>(), other.logs)
    }

    @Test
    fun feedKeepsOnlyPlainBeans() {
        // Of three beans added one by one and three added through addAll, only the two plain
        // SongBeans remain, so ad beans are dropped on both paths.
        assertEquals(listOf("SongBean", "SongBean"), start().feed().map { it.javaClass.simpleName })
    }

    @Test
    fun innerAdCardsCollapseAfterBinding() {
        val cards = start().adCards()
        assertEquals(listOf(View.GONE, View.GONE), cards.map { it.visibility })
        assertEquals(listOf(0, 0, 0, 0), cards.flatMap { listOf(it.layoutParams.width, it.layoutParams.height) })
        assertTrue("bound ad card d" in HostEvents.seen)
    }

    /** The String overload of cU is left alone: the writer is chosen by its parameter type. */
    @Test
    fun commentAdsAreNeitherRequestedNorWritten() {
        start().commentAds()
        // The request and the a.b and a.e writes record nothing; only the String write reaches the
        // host.
        assertEquals(listOf("cU wrote comment text hello"), HostEvents.seen)
    }

    @Test
    fun mineBannerReadsNullAndDropsTheWrite() {
        assertEquals(null, start().mineBanner())
        assertEquals(emptyList<String>(), HostEvents.seen)
    }

    @Test
    fun splashFetchesAreAnsweredWithNoAd() {
        start().splashFetch()
        // Each fetch callback is answered with onNoAD code 204 in place of the original, which
        // would have recorded a shown ad.
        assertEquals(listOf("onNoAD 204", "onNoAD 204"), HostEvents.seen)
    }

    @Test
    fun splashFetchFallsBackToTheAdWhenOnNoAdThrows() {
        // A closed dispatcher throws from onNoAD, so each callback falls back to its original and
        // a warning is logged instead of the fetch failing.
        start().splashFetch(f(closed = true))
        assertEquals(listOf("onADFetch showed splash ad", "onADFetchWithResult showed splash ad"), HostEvents.seen)
        assertTrue(logged("W/KugouHook: fireNoAd failed; continuing original fetch callback"))
    }

    @Test
    fun splashGateSaysFalse() {
        assertEquals(false, start().splashGate())
        assertEquals(emptyList<String>(), HostEvents.seen)
    }

    @Test
    fun optionalUpdatePromptIsSuppressedAndForcedOnePasses() {
        val host = start()
        // Type 2 with forced false is optional, so k is skipped. Type 1 counts as forced even
        // though o() is false, so the dialog shows.
        host.offerUpdate(UpgradeDetail(forced = false, type = 2))
        assertEquals(emptyList<String>(), HostEvents.seen)
        host.offerUpdate(UpgradeDetail(forced = false, type = 1))
        assertEquals(listOf("k showed update dialog"), HostEvents.seen)
    }

    @Test
    fun unreadableUpdateDetailCountsAsForced() {
        // o() throws NullPointerException on a null forced, and k then runs as for a forced
        // update.
        start().offerUpdate(UpgradeDetail(forced = null, type = 2))
        assertEquals(listOf("k showed update dialog"), HostEvents.seen)
    }

    @Test
    fun uiProbeLogsOnlyWithItsFlag() {
        start().showUi()
        assertTrue(logged("ui probe disabled"))
        assertTrue(framework.logs.none { "probe dialog" in it })
        val probed = Framework()
        // With ui.probe=1 on a separate Framework, each of the five markers must appear in the
        // probed log. The assertion message names the one that is missing.
        start("ui.probe=1\n", on = probed).showUi()
        listOf("probe dialogInit[1]", "probe dialog[1]", "probe dialogFragment[1]", "probe addView[1] view=android.view.View",
            "probe adCard[1] layout=0x7f0d0042")
            .forEach { marker -> assertTrue(marker, probed.logs.any { marker in it }) }
    }

    @Test
    fun missingHostClassIsReportedAsLoss() {
        // Fails only for yk0.g, so ClassResolver gives null for the splash gate class, which is
        // reported as a loss under its label, and no hook lands on any yk0.g member.
        val hiding = object : ClassLoader(javaClass.classLoader) {
            override fun loadClass(name: String, resolve: Boolean): Class<*> =
                if (name == "yk0.g") throw ClassNotFoundException(name) else super.loadClass(name, resolve)
        }
        framework.load(hostLoader = hiding)
        assertTrue(logged("W/KugouHook: hook lost: splash.gate.content (gate helper or SplashV4 not found)"))
        assertTrue(framework.hooks.keys.none { it.declaringClass.name == "yk0.g" })
    }

    @Test
    fun statusFileHoldsTimestampedLevelLines() {
        start().mineBanner()
        val lines = File(framework.dataDir, "kugouhook.status").readLines()
        // The first line is the load message, after a timestamp to milliseconds and a bracketed
        // level. INFO and DEBUG lines both reach the file.
        assertTrue(lines.first().matches(Regex("""\d\d-\d\d \d\d:\d\d:\d\d\.\d{3} \[INFO] loaded into com\.kugou\.android: .*""")))
        assertTrue(lines.any { it.endsWith("[INFO] blocked mine banner data (i -> null)") })
        assertTrue(lines.any { it.contains("[DEBUG] hooked mine.banner.dropWrite: ") })
    }
}
