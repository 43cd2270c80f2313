package st.servicepoint.powerdot

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import st.servicepoint.powerdot.data.Dot
import stubs.DotAttrappe
import stubs.SchluesselAttrappe

/** Grundlage der App-Tests: startet MainActivity wie Android und Geräte-Attrappen auf Loopback. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    // Effekte und rememberCoroutineScope laufen wie auf dem Gerät auf dem Hauptstrang.
    @get:Rule
    val rule = createEmptyComposeRule(Dispatchers.Main)

    /** Dateien der Tests; nach jedem Test wieder weg. */
    @get:Rule
    val ablage = TemporaryFolder()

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

    /**
     * Tippt wie ein Nutzer: eine Meldung, die unten über dem Ziel liegen kann, wischt er zuerst
     * weg (Material gibt ihr dafür die Aktion der Bedienhilfe), sonst fängt sie den Tipp.
     */
    fun SemanticsNodeInteraction.tippe(): SemanticsNodeInteraction {
        val meldung = SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion) and
            SemanticsMatcher.keyIsDefined(SemanticsActions.Dismiss)
        rule.waitUntil(15_000) {
            val offen = rule.onAllNodes(meldung)
            offen.fetchSemanticsNodes().isEmpty().also { leer ->
                if (!leer) offen.onFirst().performSemanticsAction(SemanticsActions.Dismiss)
            }
        }
        return performClick()
    }

    /** Fügt das Gerät vor dem Start hinzu: so sucht die App nicht nach vier Sekunden von selbst. */
    fun oeffne(attrappe: DotAttrappe): Dot {
        val dot = runBlocking { register.vonHand(attrappe.ip) }!!
        if (szenario == null) starteApp()
        warteAuf(attrappe.name)
        rule.onNodeWithText(attrappe.name).tippe()
        warteAufBeschreibung("Menü")
        return dot
    }

    fun menue(eintrag: String) {
        rule.onNodeWithContentDescription("Menü").tippe()
        rule.onNodeWithText(eintrag).tippe()
    }

    fun aktivitaet(): Activity {
        var a: Activity? = null
        szenario!!.onActivity { a = it }
        return a!!
    }

    /** Beantwortet die zuletzt gestartete Dateiauswahl mit [datei] und liefert ihren Intent. */
    fun waehleDatei(datei: File): Intent {
        rule.waitUntil(15_000) { shadowOf(aktivitaet()).peekNextStartedActivity() != null }
        shadowOf(aktivitaet()).nextStartedActivity
        val gestartet = shadowOf(aktivitaet()).nextStartedActivityForResult.intent
        shadowOf(aktivitaet()).receiveResult(gestartet, Activity.RESULT_OK, Intent().setData(Uri.fromFile(datei)))
        return gestartet
    }

    @After
    fun aufraeumen() {
        attrappen.forEach { it.stoppe() }
        szenario?.close()
    }
}
