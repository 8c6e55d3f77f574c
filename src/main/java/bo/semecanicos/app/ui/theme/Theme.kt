/*
 * Defines the brand color constants and maps them into one light Material 3 color scheme, which
 * SemecanicosTheme provides to every composable placed inside it. Several constants share values
 * or alias others, so changing one tone may not change its twins.
 */
package bo.semecanicos.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────────────────────
// Paleta de marca: navy y rojo sobre superficies claras.
// ─────────────────────────────────────────────────────────────────────────────

// Tonos core de marca
val NavyDeep = Color(0xFF161E2F)
val NavyMid = Color(0xFF384358)
val RedAccent = Color(0xFFB51A2B)
val RedDeep = Color(0xFF8F1322)
val PeachSoft = Color(0xFFFFA586)

// Alias de cobalto/ámbar
val CobaltPrimary = NavyMid
val CobaltContainer = Color(0xFFE9EEF7)
val AmberAccent = Color(0xFF8A4B08)
val AmberContainer = Color(0xFFFFF2DF)
/**
 * Holds the same value as AmberAccent but is declared separately, so editing one does not update
 * the other.
 */
val WarningAmber = Color(0xFF8A4B08)

// Superficies multicapa
val SurfaceLight = Color(0xFFF4F6F9)       // fondo global de la app
val SurfaceCard = Color(0xFFFFFFFF)        // cards principales — blanco puro
val OnSurfaceInk = Color(0xFF161E2F)       // texto principal — navy profundo
val MutedInk = Color(0xFF4A5464)           // texto secundario
val BorderSoft = Color(0xFFD8DEE8)         // borde sutil

// Estados semánticos
val DangerRed = Color(0xFFB51A2B)
val DangerContainer = Color(0xFFFDEAEA)
val SuccessGreen = Color(0xFF17603C)
val SuccessContainer = Color(0xFFE8F5EE)

/**
 * The primary role uses the red accent rather than navy, so components that default to primary,
 * such as filled buttons, render red, while navy goes to secondary.
 */
private val LightColors = lightColorScheme(
    primary = RedAccent,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFBE9EB),
    onPrimaryContainer = RedDeep,

    secondary = NavyMid,
    onSecondary = Color.White,
    secondaryContainer = CobaltContainer,
    onSecondaryContainer = Color(0xFF223552),

    tertiary = AmberAccent,
    onTertiary = Color.White,
    tertiaryContainer = AmberContainer,
    onTertiaryContainer = Color(0xFF4A2703),

    background = SurfaceLight,
    onBackground = OnSurfaceInk,
    surface = SurfaceCard,
    onSurface = OnSurfaceInk,
    surfaceVariant = Color(0xFFEDF0F5),
    onSurfaceVariant = MutedInk,
    error = DangerRed,
    onError = Color.White,
    errorContainer = DangerContainer,
    onErrorContainer = RedDeep,
    outline = BorderSoft,
)

@Composable
fun SemecanicosTheme(content: @Composable () -> Unit) {
    // No dark scheme or dynamic color is selected here, so the light scheme applies whatever the
    // system theme.
    MaterialTheme(
        colorScheme = LightColors,
        content = content,
    )
}
