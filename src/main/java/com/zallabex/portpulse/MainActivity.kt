/*
 * Builds the app's single-activity interface in Jetpack Compose: a diagnostic dashboard that polls
 * a ConnectionMonitor about once a second and shows its charging readings, and a scrollable guide
 * screen swapped in its place. MainActivity owns one monitor and a showInfo flag. The flag picks
 * which screen is composed, and each screen gets a callback that flips it. DiagnosticScreen reads
 * the monitor's fields each time it composes to drive the score ring, the data cards, the status
 * line and a line graph of its history, and it can ask the monitor to reset. DataCard and
 * InfoSection are small layout pieces reused by the screens, and AdBanner hosts a banner ad view
 * inside the layout.
 */
package com.zallabex.portpulse

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import kotlinx.coroutines.delay

class MainActivity : ComponentActivity() {
    /**
     * Created along with the activity object and handed to the dashboard on each composition, so
     * the same monitor and its readings are kept while the user moves between the two screens.
     */
    val monitor = ConnectionMonitor(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface {
                    var showInfo by remember { mutableStateOf(false) }
                    // showInfo is held with remember, so it lasts only as long as this
                    // composition, and a recreated activity starts again on the diagnostic screen.
                    // Switching removes the other screen from composition entirely, which cancels
                    // its effects and disposes its views.
                    if (showInfo) InfoScreen(onBack = { showInfo = false })
                    else DiagnosticScreen(monitor, onShowInfo = { showInfo = true })
                }
            }
        }
    }
}

@Composable
fun DiagnosticScreen(monitor: ConnectionMonitor, onShowInfo: () -> Unit) {
    // Keyed on Unit, so the loop starts once when the screen enters composition and is cancelled
    // at its delay when the screen leaves, for example while the guide is open. update runs at
    // once and then about every second, because the wait does not subtract the time update itself
    // takes.
    LaunchedEffect(Unit) { while(true) { monitor.update(); delay(1000) } }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF07090E)).padding(horizontal = 20.dp).padding(top = 20.dp)) {
        
        // 🛠️ HEADER 
        Column(modifier = Modifier.fillMaxWidth()) {
            Text("PortPulse", fontSize = 24.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            Text("PORT & CABLE DIAGNOSTIC", color = Color(0xFF00D4FF), fontSize = 10.sp, fontWeight = FontWeight.Bold)
        }

        Spacer(Modifier.height(12.dp)) 

        // Health Score 
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxWidth().height(150.dp)) { // Set explicit height
            // When not charging, the ring is full (progress 1) in the grey waiting colour. While
            // charging, a score of 85 fills 0.85 of the ring.
            val progress = if (monitor.isCharging) monitor.stabilityScore / 100f else 1f // Start full for empty ring
            // Green needs a score strictly above 90, so 91 shows green and exactly 90 shows red.
            val indicatorColor = when {
                !monitor.isCharging -> Color(0xFF2C333D) // Deep blue-gray for "Waiting"
                monitor.stabilityScore > 90 -> Color(0xFF00FFA3)
                else -> Color(0xFFFF2E51)
            }
            
            CircularProgressIndicator(
                progress = progress, 
                modifier = Modifier.size(140.dp), 
                color = indicatorColor, 
                strokeWidth = 10.dp, 
                trackColor = Color.White.copy(alpha = 0.03f) // Faint background track
            )
            
            Column(modifier = Modifier.padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                if (monitor.isCharging) {
                    Text("${monitor.stabilityScore}%", fontSize = 40.sp, fontWeight = FontWeight.Light, fontFamily = FontFamily.Monospace)
                    // The threshold is strict: 2500 mA reads FAST CHARGING, while 2000 mA reads
                    // HEALTH.
                    val status = if (monitor.currentMa > 2000) "FAST CHARGING" else "HEALTH"
                    Text(status, color = if(status == "FAST CHARGING") Color(0xFF00D4FF) else Color.Gray, fontSize = 8.sp, letterSpacing = 2.sp)
                } else {
                    // Center text when waiting to fill the ring space
                    Text(
                        text = "PLEASE PLUG IN\nDEVICE",
                        color = Color(0xFF00D4FF),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        textAlign = TextAlign.Center,
                        lineHeight = 16.sp
                    )
                }
            }
        }

        Spacer(Modifier.height(12.dp))
        
        // Opens the user guide
        Card(onClick = onShowInfo, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF00D4FF).copy(alpha = 0.05f)), border = BorderStroke(1.dp, Color(0xFF00D4FF).copy(alpha = 0.2f))) {
            Text("User Guide & FAQ", modifier = Modifier.fillMaxWidth().padding(12.dp), textAlign = TextAlign.Center, fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF00D4FF))
        }

        Spacer(Modifier.height(12.dp))

        // Dashboard Info 
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Equal weights split each row into two halves, less the 8 dp gap, however long the
            // values are.
            DataCard(Modifier.weight(1f), "CHARGER", monitor.chargerType)
            DataCard(Modifier.weight(1f), "CABLE GRADE", monitor.cableRating)
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DataCard(Modifier.weight(1f), "CURRENT FLOW", "${monitor.currentMa} mA")
            DataCard(Modifier.weight(1f), "TOP SPEED", "${monitor.peakMa} mA")
        }
        Spacer(Modifier.height(6.dp))
        // Heat row for Celsius and Fahrenheit
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // String.format uses the default locale and rounds to one decimal, so 36.66 becomes
            // 36.7. The decimal separator follows the device locale.
            DataCard(Modifier.weight(1f), "HEAT (°C)", "${"%.1f".format(monitor.tempCelsius)}°C")
            DataCard(Modifier.weight(1f), "HEAT (°F)", "${"%.1f".format(monitor.tempFahrenheit)}°F")
        }

        Spacer(Modifier.height(10.dp))
        // The click only calls monitor.resetStats. The screen keeps no copy of the statistics, so
        // the cards show whatever the monitor reports when it next composes.
        Card(onClick = { monitor.resetStats() }, modifier = Modifier.fillMaxWidth().height(40.dp), shape = RoundedCornerShape(8.dp), colors = CardDefaults.cardColors(containerColor = Color(0xFF00D4FF).copy(alpha = 0.1f))) { Text("Reset Statistics", modifier = Modifier.fillMaxSize().wrapContentSize(Alignment.Center), fontSize = 11.sp, fontWeight = FontWeight.Bold, color = Color(0xFF00D4FF)) }

        Spacer(Modifier.height(10.dp)) 
        
        // Terminal log box
        
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(4.dp), // Squared off for terminal feel
            color = Color.Black,
            border = BorderStroke(1.dp, Color.White.copy(alpha = 0.1f))
        ) {
            // Shows the monitor's latest statusMessage after a prompt marker. This box has no
            // fixed height, so a long message takes height away from the weighted graph below.
            Text(
                text = "> ${monitor.statusMessage}",
                modifier = Modifier.padding(10.dp),
                color = Color.White,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace
            )
        }
        Spacer(Modifier.height(15.dp))

        // Historical Grid Graph 
        Column(modifier = Modifier.weight(1f)) {
            Text("LIVE FLOW HISTORY (mA)", color = Color.Gray, fontSize = 8.sp, modifier = Modifier.padding(bottom = 4.dp))
            Row(modifier = Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start) {
                // Y-Axis Labels 
                Column(
                    modifier = Modifier.fillMaxHeight().padding(end = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.End
                ) {
                    // SpaceBetween spreads the five labels from top to bottom, with 4k at the top,
                    // to line up roughly with the canvas scale of 0 to 4000 mA. Changing the 4000f
                    // divisor in the canvas means changing these labels too.
                    Text("4k", color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                    Text("3k", color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                    Text("2k", color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                    Text("1k", color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                    Text("0", color = Color.Gray, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
                }

                // The Graph Canvas 
                Box(modifier = Modifier.weight(1f).fillMaxHeight().background(Color.White.copy(alpha = 0.02f), RoundedCornerShape(4.dp)).border(1.dp, Color.White.copy(alpha = 0.05f), RoundedCornerShape(4.dp))) {
                    Canvas(modifier = Modifier.fillMaxSize()) {
                        // Points sit a sixtieth of the width apart, so index 60 lands on the right
                        // edge. On a 300 px canvas each step is 5 px.
                        val xStep = size.width / 60f // 60 points across the width
                        val path = Path()
                        // Each reading is scaled against 4000 mA, clamped, and then flipped,
                        // because canvas y grows downward. On a 200 px tall canvas, 2000 mA gives
                        // y = 100, a negative reading sits on the bottom edge, and 5000 mA is
                        // pinned to the top. The first point starts the path and each later point
                        // extends it, so an empty history leaves an empty path and nothing is
                        // drawn.
                        monitor.history.forEachIndexed { i, level ->
                            val normalizedY = (level / 4000f).coerceIn(0f, 1f)
                            val x = i * xStep
                            val y = size.height - (normalizedY * size.height)
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        // The stroke width is in pixels, not dp, so the line looks thinner on
                        // denser screens.
                        drawPath(path, Color(0xFF00D4FF), style = Stroke(width = 4f, cap = StrokeCap.Round))
                    }
                }
            }
        }
        Spacer(Modifier.height(15.dp))
        // The banner sits below the weighted graph at a fixed 55 dp, which keeps it at the bottom
        // edge of the dashboard.
        AdBanner(modifier = Modifier.fillMaxWidth().height(55.dp))
        
    }
}

@Composable
fun AdBanner(modifier: Modifier = Modifier) {
    // factory runs only when the view is first created, so one ad request is made each time the
    // banner enters composition. Returning from the guide builds a new AdView and requests again.
    // There is no update block, so recompositions leave the existing view untouched.
    AndroidView(
        modifier = modifier,
        factory = { context ->
            AdView(context).apply {
                // The ad size and unit id are both set before loadAd is called, since the request
                // needs them.
                setAdSize(AdSize.BANNER)
                adUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"
                loadAd(AdRequest.Builder().build())
            }
        }
    )
}

@Composable
fun InfoScreen(onBack: () -> Unit) {
    // verticalScroll comes before padding in the chain, so the 24 dp padding scrolls with the
    // content instead of staying fixed around it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF07090E))
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text("User Guide & FAQ", color = Color(0xFF00D4FF), fontSize = 28.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(16.dp))

        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            color = Color(0xFF00D4FF).copy(alpha = 0.1f),
            border = BorderStroke(1.dp, Color(0xFF00D4FF).copy(alpha = 0.3f))
        ) {
        }
        Spacer(Modifier.height(10.dp))
        
        // The Standard: Feel / Graph (Least Technical)
        InfoSection(
            "What is 'Health Score'?", 
            "Think of it like a water hose. If the hose is kinked or the faucet is loose, the water sputters. This score measures 'electrical sputtering.' \n\nIf the score drops when you touch the cable, it means your charging port is dirty or the cable's pins are worn out. If it stays steady at 100%, your connection is perfect."
        )

        InfoSection(
            "Why is my speed low at 100%?", 
            "Batteries charge fastest when they are empty. Once they hit 90-100%, the phone enters 'Trickle Charge' mode. It intentionally slows down the flow to avoid damaging the battery cells."
        )

        InfoSection(
            "Charger Type", 
            "This tells you where your power is coming from. 'AC Adapter' is a wall plug (fastest). 'USB Port' is a computer (slow). 'Wireless' is convenient but usually generates the most heat."
        )

        // Technical Explanations (Metrics)
        InfoSection(
            "Current Flow (mA)", 
            "This is the real-time 'speed' of your charge. Higher numbers mean faster charging. If this number is zero or negative while plugged in, your charger is too weak to keep up with your phone's screen and apps."
        )

        InfoSection(
            "Cable Grade", 
            "Not all cables are equal. This app detects if your cable is a standard wire or a high-performance 'E-Marker' cable designed for ultra-fast charging. If a 'fast charger' feels slow, the cable is usually the bottleneck."
        )

        InfoSection(
            "Heat Monitoring", 
            "Batteries hate heat. If your phone goes above 40°C (104°F), it will automatically slow down your charging speed to protect the battery from swelling. Use this to see if your phone case or sunlight is causing slow charging."
        )

        InfoSection(
            "The Live Graph", 
            "The blue line shows the 'heartbeat' of your power. Sharp drops down to the bottom mean the connection is physically breaking. A smooth, flat line is exactly what you want to see."
        )

        Spacer(Modifier.height(20.dp))
        Text("TROUBLESHOOTING", color = Color(0xFF00FFA3), fontSize = 20.sp, fontWeight = FontWeight.Black)
        Spacer(Modifier.height(10.dp))

        InfoSection(
            "My score is below 90%", 
            "1. Check for pocket lint: Use a wooden toothpick to gently sweep the charging port.\n2. Swap Cables: If a different cable stays at 100%, your original cable is damaged.\n3. Remove Case: Some cases prevent the cable from plugging in all the way."
        )

        Spacer(Modifier.height(30.dp))
        // onBack flips the activity's showInfo flag. That composes the diagnostic screen again,
        // which restarts its polling loop and creates a fresh ad banner.
        Button(onClick = onBack, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), colors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.1f))) {
            Text("BACK TO DIAGNOSTIC")
        }
        Spacer(Modifier.height(40.dp))
    }
}

@Composable
fun InfoSection(title: String, body: String) {
    // Between two sections, the divider is followed by 16 dp of this section's bottom padding and
    // 16 dp of the next section's top padding, so the gap is 32 dp.
    Column(modifier = Modifier.padding(vertical = 16.dp), horizontalAlignment = Alignment.Start) {
        Text(title, color = Color(0xFF00D4FF), fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
        Spacer(Modifier.height(6.dp))
        Text(body, color = Color.LightGray, fontSize = 14.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(12.dp))
        Divider(color = Color.White.copy(alpha = 0.1f), thickness = 1.dp)
    }
}

@Composable
fun DataCard(modifier: Modifier, label: String, value: String) {
    // The caller's modifier comes first, so a Row weight passed in still applies. The height is
    // then fixed, making every card exactly 48 dp tall whatever its text.
    Surface(
        modifier = modifier.height(48.dp),
        shape = RoundedCornerShape(8.dp),
        color = Color.White.copy(alpha = 0.04f)
    ) {
        Column(Modifier.padding(horizontal = 10.dp), verticalArrangement = Arrangement.Center) {
            Text(label, color = Color.Gray, fontSize = 7.sp, fontWeight = FontWeight.Bold)
            Text(value, color = Color.White, fontSize = 11.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Medium)
        }
    }
}
