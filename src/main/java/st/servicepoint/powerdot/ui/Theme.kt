/*
 * Builds a fixed dark Material 3 look from shared tokens: colors derived mostly from PdBone
 * through alpha, two font families and text styles. These feed a private color scheme, a shape set
 * with a 2 dp radius everywhere and a typography set, which PowerDotTheme passes to MaterialTheme
 * around its content. On each composition the theme also sets the status bar icon appearance on
 * the hosting Activity window. The tokens are public top-level values, so composables can also use
 * them directly instead of going through MaterialTheme.
 */
package st.servicepoint.powerdot.ui

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import st.servicepoint.powerdot.R

/* ────────── Pd-Tokens ────────── */

val PdVoid = Color(0xFF0A0A0A)
/**
 * Serves as primaryContainer, secondaryContainer and surfaceVariant in PdScheme; PdInset sits one
 * step lighter (0x1A against 0x10 per channel).
 */
val PdVoid2 = Color(0xFF101010)
/**
 * Base for every alpha token below and in the later block, so changing it shifts PdDim, PdFaint,
 * PdUmriss, PdHair, PdMute, PdAsh and PdFremd together.
 */
val PdBone = Color(0xFFEBEAE7)
/**
 * Becomes onSurfaceVariant, so secondary text on surfaces shows PdBone at 58 % opacity.
 */
val PdDim = PdBone.copy(alpha = 0.58f)
/**
 * Default color of PdRubrik, and through it of the labelSmall role.
 */
val PdFaint = PdBone.copy(alpha = 0.50f)

/**
 * Set as both primary and secondary, so M3 components on either accent role look the same.
 */
val PdHot = Color(0xFFFF5A1F)
/**
 * Mapped to outline.
 */
val PdUmriss = PdBone.copy(alpha = 0.38f)
/**
 * At 9 % opacity, mapped to outlineVariant for hairline dividers.
 */
val PdHair = PdBone.copy(alpha = 0.09f)
/**
 * Not placed in PdScheme; it is reachable only as a direct token.
 */
val PdGut = Color(0xFF5BD08A)
/** Warn amber. */
val PdWarn = Color(0xFFFFB020)

/** Gedämpfter Hinweistext. */
val PdMute = PdBone.copy(alpha = 0.42f)
/** Hintergrund der Menüs, eine Stufe heller als PdVoid2. */
val PdInset = Color(0xFF1A1A1A)
/** Tönung der Menü-Symbole. */
val PdAsh = PdBone.copy(alpha = 0.70f)
/** Grund der "WLAN"-Marke; dunkel genug für helle Schrift. */
val PdOk = Color(0xFF143D28)
/** Akkustand, solange er nicht knapp ist. */
val PdFremd = PdBone.copy(alpha = 0.80f)

/** UI-Schrift. */
val PdSans = FontFamily(
    Font(R.font.instrument_sans_400, FontWeight.Normal),
    Font(R.font.instrument_sans_500, FontWeight.Medium),
    Font(R.font.instrument_sans_600, FontWeight.SemiBold),
)

/** Mono-Schrift. */
val PdMono = FontFamily(
    Font(R.font.martian_mono_300, FontWeight.Light),
)

/**
 * Mono-Rubrik: 0.2em Microcaption.
 */
val PdRubrik = TextStyle(
    fontFamily = PdMono,
    fontSize = 10.sp,
    letterSpacing = 0.2.em,
    color = PdFaint,
)

/** Mono ohne Tracking für Kennungen in größerer Schrift. */
val PdKennung = TextStyle(
    fontFamily = PdMono,
    fontSize = 12.sp,
)

/* ────────── ColorScheme ────────── */

private val PdScheme = darkColorScheme(
    primary = PdHot,
    onPrimary = PdVoid,
    primaryContainer = PdVoid2,
    onPrimaryContainer = PdBone,
    secondary = PdHot,
    onSecondary = PdVoid,
    secondaryContainer = PdVoid2,
    onSecondaryContainer = PdBone,
    background = PdVoid,
    onBackground = PdBone,
    surface = PdVoid,
    onSurface = PdBone,
    surfaceVariant = PdVoid2,
    onSurfaceVariant = PdDim,
    error = PdWarn,
    onError = PdVoid,
    outline = PdUmriss,
    outlineVariant = PdHair,
)

/* ────────── Shapes: Alle Radien = 2 dp ────────── */

private val PdShapes = Shapes(
    extraSmall = RoundedCornerShape(2.dp),
    small = RoundedCornerShape(2.dp),
    medium = RoundedCornerShape(2.dp),
    large = RoundedCornerShape(2.dp),
    extraLarge = RoundedCornerShape(2.dp),
)

/* ────────── Typography ────────── */

private val PdTypography = Typography(
    // Roles not listed here come from the M3 defaults.
    headlineSmall = TextStyle(
        fontFamily = PdSans, fontSize = 28.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.035).em, lineHeight = 32.sp,
    ),
    titleLarge = TextStyle(
        fontFamily = PdSans, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
        letterSpacing = (-0.028).em,
    ),
    titleMedium = TextStyle(
        fontFamily = PdSans, fontSize = 16.sp, fontWeight = FontWeight.Medium,
        letterSpacing = (-0.01).em,
    ),
    bodyMedium = TextStyle(
        fontFamily = PdSans, fontSize = 14.sp, lineHeight = 22.sp,
    ),
    labelSmall = PdRubrik, // `labelSmall` ist der Zielrolle für Mono-Rubriken
)

/**
 * PowerDot Theme — kein Dynamic Color; `darkTheme` wird ignoriert, es gilt immer das dunkle PdScheme.
 */
@Composable
fun PowerDotTheme(
    @Suppress("UNUSED_PARAMETER")
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // Helle Status-Bar-Icons gegen den dunklen PdVoid-Hintergrund.
    val context = LocalContext.current
    // SideEffect runs after every successful composition, so the status bar setting is applied
    // again on each recomposition of the theme.
    SideEffect {
        // If LocalContext is not itself an Activity, such as in a preview or a context wrapper,
        // the cast yields null and nothing is changed.
        val window = (context as? Activity)?.window ?: return@SideEffect
        // Only the status bar is touched; the navigation bar appearance is left as it is.
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = false
    }

    // Color roles not set in PdScheme, such as tertiary, keep the darkColorScheme defaults.
    MaterialTheme(
        colorScheme = PdScheme,
        shapes = PdShapes,
        typography = PdTypography,
        content = content,
    )
}
