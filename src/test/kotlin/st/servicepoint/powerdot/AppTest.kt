package st.servicepoint.powerdot

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.DotAttrappe
import stubs.SchluesselAttrappe

/** Grundlage der App-Tests: startet MainActivity wie Android und Geräte-Attrappen auf Loopback. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effekte und rememberCoroutineScope laufen wie auf dem Gerät auf dem Hauptstrang.
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    private val attrappen = mutableListOf<DotAttrappe>()
    var szenario: ActivityScenario<MainActivity>? = null

    val app: PdApp get() = ApplicationProvider.getApplicationContext()
    val register get() = app.register

    init {
        SchluesselAttrappe.anmelden()
    }

    /** Eine Geräte-Attrappe; ohne [melden] schickt sie keine AquaLink-Datagramme. */
    fun dot(ip: String, name: String, port: Int = 80, melden: Boolean = false, einrichten: DotAttrappe.() -> Unit = {}) =
        DotAttrappe(ip, port, name).apply { this.melden = melden; einrichten() }.starte().also { attrappen += it }

    fun starteApp() {
        szenario = ActivityScenario.launch(MainActivity::class.java)
    }

    fun zeigt(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun warteAuf(text: String, zeitMs: Long = 15_000) = rule.waitUntil(zeitMs) { zeigt(text) }

    fun warteAufBeschreibung(text: String, zeitMs: Long = 15_000) =
        rule.waitUntil(zeitMs) { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    @After
    fun aufraeumen() {
        attrappen.forEach { it.stoppe() }
        szenario?.close()
    }
}
