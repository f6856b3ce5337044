/*
 * Runs MainActivity under Robolectric with a faked battery and checks both the Compose screen and
 * the activity's monitor. battery() writes the current to the shadowed BatteryManager, posts a
 * sticky ACTION_BATTERY_CHANGED intent for the monitor's registerReceiver(null, ...) call to read
 * back, and advances the main looper by one second. The read helpers idle the looper, find the
 * Compose root view under the decor view and walk its semantics tree for text, progress and click
 * actions. tap() runs a node's click action, then idles again so the new state is drawn.
 */
package com.zallabex.portpulse

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.BatteryManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

// Native graphics, so that the start test can look at the pixels the screen draws.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with a freshly set-up
     * activity and monitor.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Gives the device this battery state, then lets the screen poll it once.
    private fun battery(plugged: Int, milliamps: Int, tenthsCelsius: Int = 350, status: Int = BatteryManager.BATTERY_STATUS_UNKNOWN) {
        // The property is in microamps. update() divides by 1000 again, so whole milliamps come
        // back unchanged.
        shadowOf(activity.getSystemService(BatteryManager::class.java)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, milliamps * 1000)
        // Sticky, so that registerReceiver with a null receiver returns this intent. Temperature
        // is in tenths of a degree: 365 gives 36.5.
        activity.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsCelsius))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    /**
     * Depth-first search in child order. Returns the first match, or null when no view in the tree
     * matches.
     */
    private fun <T> find(view: View, type: Class<T>): T? = if (type.isInstance(view)) type.cast(view)
        else (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it), type) } }

    /**
     * Throws if the hierarchy holds no Compose root.
     */
    private fun composeRoot() = find(activity.window.decorView, ViewRootForTest::class.java)!!

    private fun nodes(): List<SemanticsNode> {
        // Idling first applies pending recompositions before the tree is read.
        shadowOf(Looper.getMainLooper()).idle()
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(composeRoot().semanticsOwner.rootSemanticsNode)
    }

    /**
     * A node with no Text property gives an empty list.
     */
    private fun SemanticsNode.texts() = config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun texts() = nodes().flatMap { it.texts() }

    /**
     * Throws when no node has a progress range.
     */
    private fun ringProgress() = nodes().firstNotNullOf { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }.current

    private fun tap(label: String) {
        // Only a clickable node that holds the label as text matches, and the first such node
        // wins.
        nodes().first { SemanticsActions.OnClick in it.config && label in it.texts() }.config[SemanticsActions.OnClick].action!!()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun startsIntoTheDarkDiagnosticScreenWithReadableText() {
        assertTrue(texts().containsAll(listOf("PortPulse", "PORT & CABLE DIAGNOSTIC", "CURRENT FLOW", "Reset Statistics")))
        val title = nodes().first { "PortPulse" in it.texts() }.boundsInRoot
        val view = composeRoot().view
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // Light means a red, green and blue sum above 600, out of a maximum of 765.
        fun light(x: Int, y: Int) = shot.getPixel(x, y).let { Color.red(it) + Color.green(it) + Color.blue(it) > 600 }
        // The corner must be dark, while at least one pixel inside the title's bounds must be
        // light.
        assertFalse(light(1, 1))
        assertTrue((title.left.toInt() until title.right.toInt()).any { x -> (title.top.toInt() until title.bottom.toInt()).any { y -> light(x, y) } })
    }

    @Test
    fun unpluggedShowsTheFullGrayRingAndTheHeat() {
        battery(plugged = 0, milliamps = -300, tenthsCelsius = 365)
        // 36.5 × 9 / 5 + 32 = 97.7°F.
        assertTrue(texts().containsAll(listOf("PLEASE PLUG IN\nDEVICE", "36.5°C", "97.7°F", "None", "N/A", "> Waiting for a charger...")))
        assertEquals(1f, ringProgress())
    }

    @Test
    fun chargingShowsTheFlowPeakScoreAndADrop() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, 1500)
        battery(BatteryManager.BATTERY_PLUGGED_AC, 2600)
        // 1500 then 2600 is no drop, so the score stays at its cap of 100.
        assertTrue(texts().containsAll(listOf("100%", "FAST CHARGING", "AC Adapter", "Standard", "2600 mA", "35.0°C", "95.0°F", "> Charging via AC Adapter at 2600 mA")))
        assertEquals(listOf(1500, 2600), activity.monitor.history)
        battery(BatteryManager.BATTERY_PLUGGED_AC, 300)
        // A drop from 2600 to 300 costs 2300 × 100 / 2600 = 88 in integer maths, leaving 12. The
        // peak stays at 2600.
        assertTrue(texts().containsAll(listOf("12%", "HEALTH", "300 mA", "2600 mA", "> Unstable connection at 300 mA: check the cable and port")))
        assertEquals(0.12f, ringProgress(), 0.001f)
    }

    @Test
    fun resetClearsPeakHistoryAndScore() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, 2600)
        battery(BatteryManager.BATTERY_PLUGGED_AC, 300)
        tap("Reset Statistics")
        // The peak reads 0 mA again after the reset.
        assertTrue(texts().containsAll(listOf("100%", "0 mA", "> Statistics reset")))
        assertEquals(emptyList<Int>(), activity.monitor.history)
    }

    @Test
    fun theGuideOpensAndGoesBack() {
        tap("User Guide & FAQ")
        assertTrue(texts().containsAll(listOf("What is 'Health Score'?", "TROUBLESHOOTING", "BACK TO DIAGNOSTIC")))
        tap("BACK TO DIAGNOSTIC")
        assertTrue("PORT & CABLE DIAGNOSTIC" in texts())
    }

    @Test
    fun theAdSlotAsksForOneBanner() {
        // Two polls still leave one ad request.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 500)
        battery(BatteryManager.BATTERY_PLUGGED_USB, 600)
        val ad = find(activity.window.decorView, AdView::class.java)!!
        assertEquals(1, ad.requests.size)
        assertEquals(AdSize.BANNER, ad.size)
    }

    @Test
    fun theScoreFallsWithADropAndClimbsBackWhenSteady() {
        battery(BatteryManager.BATTERY_PLUGGED_AC, 2000)
        battery(BatteryManager.BATTERY_PLUGGED_AC, 1000)
        // A drop from 2000 to 1000 costs 1000 × 100 / 2000 = 50 points.
        assertEquals(50, activity.monitor.stabilityScore)
        battery(BatteryManager.BATTERY_PLUGGED_AC, 1000)
        battery(BatteryManager.BATTERY_PLUGGED_AC, 1100)
        // An equal sample is not a drop, so it adds 5 (55), and the rise to 1100 adds 5 more (60).
        assertEquals(60, activity.monitor.stabilityScore)
    }

    @Test
    fun chargerTypeAndCableGradeFollowTheBattery() {
        val monitor = activity.monitor
        // 3000 mA is not above 3000, so the cable is Standard. The 3001 sample raises the peak
        // past 3000.
        battery(BatteryManager.BATTERY_PLUGGED_USB, 3000)
        assertEquals("USB Port" to "Standard", monitor.chargerType to monitor.cableRating)
        battery(BatteryManager.BATTERY_PLUGGED_WIRELESS, 3001)
        assertEquals("Wireless" to "E-Marker", monitor.chargerType to monitor.cableRating)
        // Nothing is plugged in, but a FULL status alone counts as charging.
        battery(0, 100, status = BatteryManager.BATTERY_STATUS_FULL)
        assertTrue(monitor.isCharging)
        battery(0, 100, status = BatteryManager.BATTERY_STATUS_DISCHARGING)
        assertEquals(false to "N/A", monitor.isCharging to monitor.cableRating)
    }

    @Test
    fun historyKeepsTheLast60Samples() {
        // The 61st sample pushes out the oldest one, 1.
        for (ma in 1..61) battery(BatteryManager.BATTERY_PLUGGED_AC, ma)
        assertEquals((2..61).toList(), activity.monitor.history)
    }
}
