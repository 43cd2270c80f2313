/*
 * The app's start here: Robolectric is its host. Not part of the app and not a test of the
 * normal run (surefire leaves it out; `mvn -q test -Dtest=AppStart` runs it). It starts two
 * device stand-ins (DotAttrappe) on 127.0.0.21 and 127.0.0.22, launches MainActivity as
 * Android would, lets the app's own discovery find them, prints the texts the device list
 * shows and saves a screenshot to target/start.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import st.servicepoint.powerdot.MainActivity

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    init {
        SchluesselAttrappe.anmelden()
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val dots = listOf(
            DotAttrappe("127.0.0.21", name = "Küche", modell = "PowerDot 146", fw = "1.4.0").starte(),
            DotAttrappe("127.0.0.22", name = "Werkstatt", modell = "PowerDot Air", fw = "2.0.1")
                .apply { akku = 76; eigenesNetzLaeuft = true }.starte(),
        )
        try {
            rule.waitUntil(30_000) {
                dots.all { rule.onAllNodesWithText(it.name).fetchSemanticsNodes().isNotEmpty() }
            }
            rule.waitForIdle()
            println("── PowerDot: was die Geräteliste zeigt ──")
            texte(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
            bildschirmfoto(File("target/start.png"))
            println("── Bildschirmfoto: target/start.png ──")
        } finally {
            dots.forEach { it.stoppe() }
        }
    }

    private fun texte(knoten: SemanticsNode): List<String> =
        knoten.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            knoten.children.flatMap { texte(it) }

    private fun bildschirmfoto(datei: File) {
        val sicht = rule.activity.window.decorView
        val bild = Bitmap.createBitmap(sicht.width, sicht.height, Bitmap.Config.ARGB_8888)
        sicht.draw(Canvas(bild))
        datei.parentFile?.mkdirs()
        datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
