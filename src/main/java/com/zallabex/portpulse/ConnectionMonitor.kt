package com.zallabex.portpulse

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Reads the charger, current and heat from Android's battery APIs each time update() is called, and
// keeps the statistics the diagnostic screen shows as Compose state.
class ConnectionMonitor(private val context: Context) {
    var isCharging by mutableStateOf(false)
        private set
    var currentMa by mutableStateOf(0)
        private set
    var peakMa by mutableStateOf(0)
        private set
    // 100 while the current is steady. Each drop takes its size, in percent of the previous sample, off
    // the score, and each sample that does not drop gives 5 points back.
    var stabilityScore by mutableStateOf(100)
        private set
    var chargerType by mutableStateOf("None")
        private set
    var cableRating by mutableStateOf("N/A")
        private set
    var tempCelsius by mutableStateOf(0f)
        private set
    val tempFahrenheit get() = tempCelsius * 9 / 5 + 32
    var statusMessage by mutableStateOf("Waiting for a charger...")
        private set
    // The currents seen while charging, oldest first, at most 60.
    val history = mutableStateListOf<Int>()

    fun update() {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val plugged = battery?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0
        val status = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, 0) ?: 0
        tempCelsius = (battery?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) ?: 0) / 10f
        isCharging = plugged != 0 || status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        // CURRENT_NOW is in microamps; its sign is kept, as a negative current while plugged in means the
        // charger can't keep up.
        currentMa = (context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager).getIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW) / 1000
        peakMa = maxOf(peakMa, currentMa)
        chargerType = when (plugged) {
            BatteryManager.BATTERY_PLUGGED_AC -> "AC Adapter"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB Port"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
            0 -> "None"
            else -> "Other"
        }
        if (!isCharging) {
            cableRating = "N/A"
            statusMessage = "Waiting for a charger..."
            return
        }
        // Only an e-marked USB-C cable may carry more than 3 A.
        cableRating = if (peakMa > 3000) "E-Marker" else "Standard"
        val previous = history.lastOrNull()
        stabilityScore = if (previous != null && previous > 0 && currentMa < previous) {
            (stabilityScore - (previous - currentMa) * 100 / previous).coerceAtLeast(0)
        } else {
            (stabilityScore + 5).coerceAtMost(100)
        }
        history.add(currentMa)
        if (history.size > 60) history.removeAt(0)
        statusMessage = if (stabilityScore > 90) "Charging via $chargerType at $currentMa mA"
            else "Unstable connection at $currentMa mA: check the cable and port"
    }

    fun resetStats() {
        peakMa = 0
        history.clear()
        stabilityScore = 100
        statusMessage = "Statistics reset"
    }
}
