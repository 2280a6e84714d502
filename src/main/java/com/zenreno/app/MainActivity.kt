/*
 * Shows a Compose screen in a light or dark Material color scheme chosen from a boolean kept in
 * private shared preferences. The flag is read into Compose state and passed down with a toggle
 * callback. Each toggle flips the state first and then saves the new value, so the choice survives
 * restarts.
 */
package com.zenreno.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            // ── app-wide persisted theme preference ─────────────────────────────────────
            val ctx = LocalContext.current
            // remember keeps one preferences handle across recompositions instead of fetching it
            // again each time.
            val prefs = remember { ctx.getSharedPreferences("bms_prefs", MODE_PRIVATE) }
            // Defaults to light when nothing is stored. The read happens only on first
            // composition, so later changes reach the UI only through this state.
            var isDarkTheme by remember { mutableStateOf(prefs.getBoolean("dark_theme", false)) }
            // Flipping isDarkTheme recomposes this block and rebuilds the scheme.
            val cs = if (isDarkTheme) darkColorScheme(
                primary=Color(0xFF60A5FA), onPrimary=Color(0xFF002B5B),
                primaryContainer=Color(0xFF0A4D9E), onPrimaryContainer=Color(0xFFD6E4FF))
            else lightColorScheme(
                primary=Color(0xFF0077FF), onPrimary=Color.White,
                primaryContainer=Color(0xFFD8E6FF), onPrimaryContainer=Color(0xFF001C3B))
            MaterialTheme(colorScheme = cs) {
                // Scaffold's inner padding is passed on so content drawn edge-to-edge stays clear
                // of the system bars.
                Scaffold(modifier = Modifier.fillMaxSize()) { padding ->
                    NativeBmsScreen(
                        modifier  = Modifier.padding(padding),
                        isDark    = isDarkTheme,
                        onToggleTheme = { isDarkTheme = !isDarkTheme; prefs.edit().putBoolean("dark_theme",isDarkTheme).apply() }
                    )
                }
            }
        }
    }
}
