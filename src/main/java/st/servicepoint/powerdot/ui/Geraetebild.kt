/*
 * Draws a simple outline picture of a device on a Compose Canvas, with one shape per Produkt
 * value. Geraetebild picks a DrawScope extension for the product, and that routine draws only with
 * the current canvas size. The box-shaped routines first ask mittig for a centered frame with a
 * fixed width-to-height ratio, then place every inner element as a fraction of that frame.
 * strichbreite gives one stroke width scaled to the canvas, which all routines use so line weights
 * stay consistent.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke

import st.servicepoint.powerdot.data.Produkt

/**
 * Stilisiertes Übersichtsbild eines Geräts: ein Gehäuseumriss und wenige
 * Elemente, je nach Produkt.
 */
@Composable
internal fun Geraetebild(produkt: Produkt, modifier: Modifier = Modifier) {
    // Drawing happens in the Canvas lambda, so each routine sees this Canvas's current size and
    // redraws from it.
    Canvas(modifier = modifier) {
        when (produkt) {
            Produkt.P146 -> puck()
            Produkt.AIR -> air()
            Produkt.AQUA -> aqua()
            Produkt.VIEW700 -> panel()
            Produkt.UNBEKANNT -> unbekannt()
        }
    }
}

/**
 * Outline color shared by all housing shapes.
 */
private val Umriss: Color = PdFaint

/**
 * Faint color for inner rings and the screen inset.
 */
private val Glas: Color = PdBone.copy(alpha = 0.30f)

/** PowerDot 146: runder Puck. */
private fun DrawScope.puck() {
    val mitte = Offset(size.width / 2f, size.height / 2f)
    // Uses the shorter side, so the puck is a circle that fits inside a non-square canvas.
    val radius = size.minDimension / 2f
    val strich = strichbreite()

    // A stroke is centered on its path, so shrinking the radius by half the stroke keeps the outer
    // ring inside the canvas.
    drawCircle(
        color = Umriss,
        radius = radius - strich / 2f,
        center = mitte,
        style = Stroke(width = strich),
    )
    drawCircle(
        color = Glas,
        radius = radius * 0.84f,
        center = mitte,
        style = Stroke(width = strich * 0.8f),
    )
    // Akzentbogen oben links (168° bis 252°)
    drawArc(
        color = PdHot,
        startAngle = 168f,
        sweepAngle = 84f,
        useCenter = false,
        topLeft = Offset(mitte.x - radius * 0.66f, mitte.y - radius * 0.66f),
        size = Size(radius * 0.66f * 2, radius * 0.66f * 2),
        style = Stroke(width = radius * 0.075f),
    )
}

/** PowerDot Air: Gehäuse mit Ring und Strichen. */
private fun DrawScope.air() {
    val strich = strichbreite()
    val rahmen = mittig(seitenverhältnis = 1.6f)

    drawRoundRect(
        color = Umriss,
        topLeft = rahmen.topLeft,
        size = rahmen.size,
        cornerRadius = CornerRadius(rahmen.height * 0.22f),
        style = Stroke(width = strich),
    )

    // The ring center sits 0.42 frame heights left of the right edge, and the radius is 0.34, so
    // 0.08 heights stay free toward the right edge.
    val ringmitte = Offset(rahmen.right - rahmen.height * 0.42f, rahmen.center.y)
    val ringRadius = rahmen.height * 0.34f
    drawCircle(color = Glas, radius = ringRadius, center = ringmitte, style = Stroke(width = strich * 0.8f))
    drawCircle(color = PdHot, radius = ringRadius * 0.2f, center = ringmitte)

    // drei kurze Striche links
    for (i in -1..1) {
        val y = rahmen.center.y + i * rahmen.height * 0.2f
        val x = rahmen.left + rahmen.width * 0.16f
        drawLine(
            color = PdFaint,
            start = Offset(x, y),
            end = Offset(x + rahmen.width * 0.2f, y),
            strokeWidth = strich,
        )
    }
}

/** Aqua: Gehäuse mit Fläche und Pegellinie. */
private fun DrawScope.aqua() {
    val strich = strichbreite()
    val rahmen = mittig(seitenverhältnis = 0.78f)

    drawRoundRect(
        color = Umriss,
        topLeft = rahmen.topLeft,
        size = rahmen.size,
        cornerRadius = CornerRadius(rahmen.width * 0.16f),
        style = Stroke(width = strich),
    )
    val innenLinks = rahmen.left + rahmen.width * 0.22f
    val innenRechts = rahmen.right - rahmen.width * 0.22f
    val wasserOben = rahmen.top + rahmen.height * 0.42f
    // The basin bottom uses the same 22% width inset scaled by 0.8. With a width of 78 that is
    // about 13.7 above the frame bottom.
    val beckenUnten = rahmen.bottom - rahmen.width * 0.22f * 0.8f
    drawRoundRect(
        color = PdBone.copy(alpha = 0.07f),
        topLeft = Offset(innenLinks, wasserOben),
        size = Size(rahmen.width - 2 * (rahmen.width * 0.22f), beckenUnten - wasserOben),
        cornerRadius = CornerRadius(rahmen.width * 0.05f),
    )
    drawLine(
        color = PdHot,
        start = Offset(innenLinks, wasserOben),
        end = Offset(innenRechts, wasserOben),
        strokeWidth = strich * 1.5f,
    )
}

/** View700: Bildschirmgerät mit drei Kacheln. */
private fun DrawScope.panel() {
    val strich = strichbreite()
    val rahmen = mittig(seitenverhältnis = 1.7066667f)

    drawRoundRect(
        color = Umriss,
        topLeft = rahmen.topLeft,
        size = rahmen.size,
        cornerRadius = CornerRadius(rahmen.height * 0.14f),
        style = Stroke(width = strich),
    )
    // Bildschirm-Einsatz
    val rand = rahmen.height * 0.1f
    val bildschirm = Rect(
        left = rahmen.left + rand,
        top = rahmen.top + rand,
        right = rahmen.right - rand,
        bottom = rahmen.bottom - rand,
    )
    drawRoundRect(
        color = Glas,
        topLeft = bildschirm.topLeft,
        size = bildschirm.size,
        cornerRadius = CornerRadius(rahmen.height * 0.14f * 0.55f),
        style = Stroke(width = strich * 0.8f),
    )
    // Kacheln, die mittlere hervorgehoben
    val breite = bildschirm.width * 0.22f
    val höhe = bildschirm.height * 0.4f
    val oben = bildschirm.center.y - höhe / 2f
    for (i in 0..2) {
        // Tiles start at 10%, 38% and 66% of the screen width and are each 22% wide. The last one
        // ends at 88%.
        val x = bildschirm.left + bildschirm.width * (0.10f + i * 0.28f)
        drawRoundRect(
            color = if (i == 1) PdHot else PdFaint.copy(alpha = 0.35f),
            topLeft = Offset(x, oben),
            size = Size(breite, höhe),
            cornerRadius = CornerRadius(strich),
        )
    }
}

/** Gerät ohne erkanntes Modell: neutrale Form. */
private fun DrawScope.unbekannt() {
    val strich = strichbreite()
    val rahmen = mittig(seitenverhältnis = 1f)
    drawRoundRect(
        color = Umriss,
        topLeft = rahmen.topLeft,
        size = rahmen.size,
        cornerRadius = CornerRadius(rahmen.width * 0.2f),
        style = Stroke(width = strich),
    )
    drawCircle(
        color = Glas,
        radius = rahmen.width * 0.19f,
        center = rahmen.center,
        style = Stroke(width = strich * 0.8f),
    )
}

/**
 * Stroke width is 2.3% of the shorter side and never less than 1. A 200-wide canvas gives 4.6, and
 * a 30-wide canvas gives 0.69, which is raised to 1.
 */
private fun DrawScope.strichbreite(): Float = (size.minDimension * 0.023f).coerceAtLeast(1f)

/** Mittig in der Zeichenfläche ein Rechteck mit dem gewünschten Seitenverhältnis (Breite/Höhe). */
private fun DrawScope.mittig(seitenverhältnis: Float): Rect {
    // If the canvas is wider than the wanted ratio, height limits the frame; otherwise width does.
    // For example, a 300×100 canvas with ratio 1.6 gives a 160×100 frame at x = 70. A 100×100
    // canvas gives a 100×62.5 frame at y = 18.75.
    val breitePasst = size.width / size.height > seitenverhältnis
    val h = if (breitePasst) size.height else size.width / seitenverhältnis
    val b = if (breitePasst) size.height * seitenverhältnis else size.width
    val x = (size.width - b) / 2f
    val y = (size.height - h) / 2f
    return Rect(left = x, top = y, right = x + b, bottom = y + h)
}
