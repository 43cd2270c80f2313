/*
 * Shared Compose building blocks for the app's screens: bordered cards, labelled rows, caption
 * headings, value tiles with an optional trend line behind them, progress bars, small dots, tags
 * and dialog button labels, plus two plain text formatters. Werkzeilen lays live values out as
 * Wertkachel tiles in rows of JE_REIHE, and Wertkachel can put a Sparkline behind its text. Most
 * pieces draw with a 1 dp PdHair border on a transparent, square-cornered surface and set caption
 * text in uppercase PdMono. The composables keep no state of their own; only Balken holds
 * animation state, through animateFloatAsState.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import java.util.Locale
import st.servicepoint.powerdot.data.LiveWert

/**
 * Snackbar-Host fuer Meldungen.
 */
@Composable
internal fun MeldungRand(zustand: SnackbarHostState) {
    SnackbarHost(hostState = zustand) { daten ->
        Snackbar(daten)
    }
}

/**
 * Number of tiles per row in Werkzeilen; changing it changes both the chunk size and how many
 * filler spacers a short last row gets.
 */
internal const val JE_REIHE = 3

/**
 * Farbiger, runder Punkt.
 */
@Composable
internal fun Punkt(farbe: Color, groesse: Int = 6) {
    Box(
        Modifier
            .size(groesse.dp)
            .background(farbe, CircleShape)
    )
}

/**
 * Umrandete Marke in Grossbuchstaben.
 */
@Composable
internal fun Marke(text: String, farbe: Color = PdFaint, modifier: Modifier = Modifier) {
    // Only the border swaps the default PdFaint for the fainter PdHair; the text below still uses
    // the colour passed in, so a default tag shows PdFaint text inside a PdHair frame.
    val farbeAuswahl = if (farbe == PdFaint) PdHair else farbe
    val rahmen = modifier
        .border(1.dp, farbeAuswahl, RectangleShape)
        .padding(horizontal = 7.dp, vertical = 1.dp)

    Box(rahmen) {
        Text(
            text = text.uppercase(),
            color = farbe,
            fontSize = 9.sp,
            fontFamily = PdMono,
            letterSpacing = 0.1.em,
            maxLines = 1
        )
    }
}

/** Livewert-Kachel mit optionalem Verlauf im Hintergrund. */
@Composable
internal fun Wertkachel(
    name: String,
    wert: String,
    farbe: Color,
    modifier: Modifier = Modifier,
    verlauf: List<Double>? = null
) {
    Surface(
        modifier = modifier,
        shape = RectangleShape,
        color = Color.Transparent,
        border = BorderStroke(1.dp, PdHair)
    ) {
        Box(Modifier) {
            // The trend line is drawn first inside the Box, so the name and value Column is
            // painted over it; at 20 % alpha it stays in the background.
            if (verlauf != null && verlauf.count { it != null } > 2) {
                Sparkline(
                    werte = verlauf,
                    farbe = farbe.copy(alpha = 0.2f),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(78.dp)
                )
            }

            Column(Modifier.padding(horizontal = 12.dp, vertical = 11.dp)) {
                Text(
                    text = name.uppercase(),
                    color = PdFaint,
                    fontSize = 9.sp,
                    fontFamily = PdMono,
                    letterSpacing = 0.14.em,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Spacer(Modifier.height(7.dp))
                Text(
                    text = wert,
                    color = farbe,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = PdSans,
                    letterSpacing = (-0.04).em,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
internal fun Werkzeilen(werte: List<LiveWert>) {
    // Returning before the Spacer means an empty list takes up no vertical space at all.
    if (werte.isEmpty()) return

    Spacer(Modifier.height(12.dp))

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // chunked keeps the list order and makes only the last group shorter; for example, 7
        // values give rows of 3, 3 and 1.
        for (gruppe in werte.chunked(JE_REIHE)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (wert in gruppe) {
                    Wertkachel(
                        name = wert.name,
                        wert = wert.formatiert(),
                        farbe = Color(wert.farbe),
                        modifier = Modifier.weight(1f)
                    )
                }

                // Fills a short row with weighted spacers so each tile keeps one third of the
                // width; a last row of 1 tile gets 2 spacers instead of stretching across the full
                // row.
                repeat(JE_REIHE - gruppe.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Verlaufslinie; fehlende Werte werden uebersprungen.
 */
@Composable
internal fun Sparkline(
    werte: List<Double?>,
    farbe: Color,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier) {
        val gueltig = werte.filterNotNull()
        // Fewer than two non-null points cannot form a line, so nothing is drawn.
        if (gueltig.size < 2) return@Canvas

        val minWert = gueltig.min()
        val maxWert = gueltig.max()
        // If all values are equal, the span falls back to 1.0, which avoids dividing by zero;
        // every point then lands on the lower edge of the band.
        val spanne = (maxWert - minWert).takeIf { it > 0.0001 } ?: 1.0
        // The step counts every slot, nulls included, so a missing value leaves a horizontal gap
        // instead of pushing later points to the left; with 3 slots and a width of 200, x runs 0,
        // 100, 200.
        val schritt = size.width / (werte.size - 1).coerceAtLeast(1)

        val pfad = Path()
        // Gerade Linien zwischen den Punkten; Luecken werden uebersprungen.
        var begonnen = false
        for ((index, wert) in werte.withIndex()) {
            if (wert == null) continue
            val x = index * schritt
            // Maps the value into the band from 10 % to 90 % of the height, with larger values
            // higher up; with min 1, max 3 and a height of 100, the value 1 gives y 90 and the
            // value 3 gives y 10.
            val y = size.height - (((wert - minWert) / spanne)
                .toFloat() * size.height * 0.8f) - (size.height * 0.1f)

            // The first non-null point starts the path with moveTo; each later point adds a
            // straight segment to it, even across null slots.
            if (!begonnen) {
                pfad.moveTo(x, y)
                begonnen = true
            } else {
                pfad.lineTo(x, y)
            }
        }

        if (begonnen) {
            drawPath(
                path = pfad,
                color = farbe,
                style = Stroke(width = 2.5f)
            )
        }
    }
}

@Composable
internal fun Ueberschrift(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier.padding(top = 10.dp, bottom = 8.dp),
        color = PdBone,
        fontSize = 10.sp,
        fontFamily = PdMono,
        letterSpacing = 0.24.em
    )
}

@Composable
internal fun Karte(
    titel: String? = null,
    modifier: Modifier = Modifier,
    inhalt: @Composable ColumnScope.() -> Unit
) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RectangleShape,
        color = Color.Transparent,
        border = BorderStroke(1.dp, PdHair)
    ) {
        // The title is optional; without one, the content starts right at the padding, with no
        // empty gap above it.
        Column(Modifier.padding(horizontal = 14.dp, vertical = 13.dp)) {
            if (titel != null) {
                Text(titel, color = PdBone, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(11.dp))
            }
            // The content runs in ColumnScope, so callers can use Column modifiers such as weight
            // or align on their children.
            inhalt()
        }
    }
}

@Composable
internal fun Zeile(links: String, rechts: String, farbe: Color = PdBone) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(links, color = PdDim, fontSize = 13.sp, fontFamily = PdSans)
        // Keeps at least 16 dp between label and value when the value text is long; it can wrap to
        // two lines and then ends with an ellipsis.
        Spacer(Modifier.width(16.dp))
        Text(
            text = rechts,
            color = farbe,
            fontSize = 11.sp,
            fontFamily = PdMono,
            textAlign = TextAlign.End,
            lineHeight = 17.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )
    }
}

@Composable
internal fun Balken(anteil: Float, farbe: Color, modifier: Modifier = Modifier) {
    // Clamping before the animation keeps the fill between empty and full; an anteil of 1.4 fills
    // the bar completely and -0.2 leaves it empty, and any change glides to the new width.
    val animiert by animateFloatAsState(
        targetValue = anteil.coerceIn(0f, 1f),
        label = "balken"
    )

    Box(
        modifier
            .fillMaxWidth()
            .height(3.dp)
            .background(PdHair, RectangleShape)
    ) {
        // The inner Box's fillMaxWidth fraction is the animated share, drawn in farbe over the
        // PdHair track of the same 3 dp height.
        Box(
            Modifier
                .fillMaxWidth(animiert)
                .height(3.dp)
                .background(farbe, RectangleShape)
        )
    }
}

/** Kompakte Laufzeit in den zwei groessten Einheiten. */
internal fun dauer(sekunden: Long): String {
    // Zero and negative durations both show as "--".
    if (sekunden <= 0) return "--"
    val tagSekunden = 24 * 3600L
    val tage = sekunden / tagSekunden
    // Hours are what remains after whole days and minutes what remains after whole hours; 90061 s
    // gives 1 day, 1 hour and 1 minute.
    val stunden = (sekunden % tagSekunden) / 3600
    val minuten = (sekunden % 3600) / 60

    // The first non-zero unit decides the format, and only the next smaller unit is shown with it:
    // 90061 gives "1 T 1 Std", 3661 gives "1 Std 1 Min", 120 gives "2 Min" and 59 gives "59 s".
    return when {
        tage > 0 -> "$tage T ${stunden} Std"
        stunden > 0 -> "${stunden} Std ${minuten} Min"
        minuten > 0 -> "${minuten} Min"
        else -> "${sekunden} s"
    }
}

/** Formatiert mit Locale.ROOT, unabhaengig von der Geraeteeinstellung. */
internal fun zahl(vorlage: String, vararg werte: Any?): String =
    String.format(Locale.ROOT, vorlage, *werte)

/** Knopfform mit kaum gerundeten Ecken. */
internal val PdKnopfForm = RoundedCornerShape(2.dp)

/** Beschriftung eines Dialogknopfs; ohne Angabe in der Akzentfarbe. */
@Composable
internal fun PDText(text: String, color: Color = PdHot) {
    // Only the colour can be changed here; font and size come from the surrounding text style.
    Text(text, color = color)
}

/** Symbol des Sammel-Updates im Listenmenü, getönt wie die übrigen Einträge. */
@Composable
internal fun WerkzeugIcon() {
    // The icon has no content description, so screen readers skip it.
    Icon(Icons.Default.Build, null, tint = PdAsh)
}
