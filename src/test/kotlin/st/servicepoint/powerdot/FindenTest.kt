package st.servicepoint.powerdot

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Speicher
import st.servicepoint.powerdot.find.AquaLink
import st.servicepoint.powerdot.find.MdnsSucher
import st.servicepoint.powerdot.find.Register
import stubs.DotAttrappe

/** Finden und Auflisten: jeder Weg hinein, die Liste, die Werte, die Umfrage. */
class FindenTest : AppTest() {

    @Test
    fun leereListeNachDemStart() {
        starteApp()
        rule.onNodeWithText("Noch kein Gerät gefunden").assertIsDisplayed()
        rule.onNodeWithText("Netz durchsuchen").assertIsDisplayed()
    }

    @Test
    fun mdnsDienstBringtGeraetOderBleibtMitTxtNamen() {
        dot("127.0.0.21", "Küche") { modell = "PowerDot Air" }
        starteApp()
        val nsd = shadowOf(app.getSystemService(NsdManager::class.java))
        rule.waitUntil(15_000) { nsd.getDiscoveryListeners(MdnsSucher.DIENST).orEmpty().isNotEmpty() }
        val suche = nsd.getDiscoveryListeners(MdnsSucher.DIENST)!!.single()
        fun meldeDienst(ip: String, txtName: String) {
            val info = NsdServiceInfo().apply { serviceName = txtName; serviceType = "_powerdot._tcp." }
            suche.onServiceFound(info)
            val aufloesen = nsd.getResolveListeners(info)!!.single()
            info.host = InetAddress.getByName(ip)
            info.port = 80
            info.setAttribute("name", txtName)
            aufloesen.onServiceResolved(info)
        }
        meldeDienst("127.0.0.21", "kueche-txt")
        warteAuf("Küche")
        warteAuf("POWERDOT AIR")
        // Antwortet das Gerät nicht, bleibt ein host:-Eintrag mit dem TXT-Namen.
        meldeDienst("127.0.0.29", "Flur")
        warteAuf("Flur")
        assertTrue(register.geraete.value.any { it.id == Dot.ersatzId("127.0.0.29") && it.name == "Flur" })
    }

    @Test
    fun rundrufBringtGeraeteFremdeDatagrammeNicht() {
        dot("127.0.0.21", "Küche", melden = true)
        dot("127.0.0.22", "Werkstatt", melden = true)
        dot("127.0.0.23", "Keller")
        starteApp()
        warteAuf("Küche")
        warteAuf("Werkstatt")
        DatagramSocket(InetSocketAddress("127.0.0.23", 0)).use { s ->
            val fremd = ByteArray(28).also { it[0] = 0x4C; it[2] = 0x41; it[6] = 1 }
            val kurz = byteArrayOf(-1, -1, 0x41, 1, 0, 1, 1)
            for (b in listOf(fremd, kurz)) s.send(DatagramPacket(b, b.size, InetAddress.getLoopbackAddress(), AquaLink.UDP_PORT))
        }
        Thread.sleep(2000)
        rule.waitForIdle()
        assertFalse(zeigt("Keller"))
    }

    @Test
    fun stoppenGibtDenPortFrei() {
        starteApp()
        szenario!!.moveToState(Lifecycle.State.CREATED)
        // Ohne Wiederverwendung lässt sich der Port nur binden, wenn ihn niemand mehr hält.
        rule.waitUntil(15_000) { runCatching { DatagramSocket(AquaLink.UDP_PORT).close() }.isSuccess }
        szenario!!.moveToState(Lifecycle.State.RESUMED)
        dot("127.0.0.21", "Küche", melden = true)
        warteAuf("Küche")
    }

    @Test
    fun knopfDurchsuchtDasNetz() {
        starteApp()
        // Die Suche von selbst nach vier Sekunden findet noch nichts; danach sucht nur der Knopf.
        warteAuf("Kein Gerät im Netz gefunden.")
        rule.waitUntil(15_000) { !register.sucheLaeuft.value }
        dot("127.0.4.1", "Küche")
        rule.onNodeWithText("Netz durchsuchen").tippe()
        warteAuf("1 Gerät gefunden.")
        warteAuf("Küche")
    }

    @Test
    fun selbstSucheUndZiehenRaeumenVerschwundeneAuf() {
        dot("127.0.4.1", "Küche")
        val werkstatt = dot("127.0.5.1", "Werkstatt")
        starteApp()
        warteAuf("2 Geräte gefunden.", 20_000)
        werkstatt.stoppe()
        // Die Umfrage frischt das Gerät nicht mehr auf; danach gilt es als verschwunden.
        rule.waitUntil(Dot.WLAN_FRISCH_MS + 15_000) { register.geraete.value.none { it.name == "Werkstatt" && it.imWlan() } }
        // Gezogen wird über die ganze Liste: welche Karte oben steht, entscheidet die Suche,
        // und die untere ragt aus dem Schirm, zu kurz für die Schwelle des Auffrischens.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(durationMillis = 800) }
        warteAuf("1 Gerät gefunden, 1 verschwundenes entfernt.")
        assertFalse(zeigt("Werkstatt"))
        assertTrue(zeigt("Küche"))
    }

    @Test
    fun nachDerSucheBleibenGemerkteUndFrische() {
        val jetzt = 1_000_000L
        val alt = jetzt - Dot.WLAN_FRISCH_MS
        val liste = listOf(
            Dot("gemerkt", host = "a", gespeichert = true, zuletztWlanMs = alt),
            Dot("frisch", host = "b", zuletztWlanMs = alt + 1),
            Dot("weg", host = "c", zuletztWlanMs = alt),
        )
        assertEquals(listOf("gemerkt", "frisch"), Register.nachSuche(liste, jetzt).map { it.id })
    }

    @Test
    fun vonHandMitPortWirdGemerkt() {
        dot("127.0.0.24", "Bad", port = 8080)
        starteApp()
        rule.onNodeWithText("⋮").tippe()
        rule.onAllNodesWithText("Dot von Hand hinzufügen")[1].tippe()
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.24:8080")
        rule.onNodeWithText("HINZUFÜGEN").tippe()
        warteAuf("Bad hinzugefügt.")
        warteAuf("◆")
        assertTrue(Speicher(app).lade().any { it.host == "127.0.0.24:8080" })
    }

    @Test
    fun vonHandOhneAntwortBleibtOffen() {
        starteApp()
        rule.onNodeWithText("Dot von Hand hinzufügen").tippe()
        rule.onNodeWithText("HINZUFÜGEN").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("127.0.0.29")
        rule.onNodeWithText("HINZUFÜGEN").tippe()
        warteAuf("Dort antwortet kein PowerDot-Gerät.")
        rule.onNodeWithText("Dot von Hand eintragen").assertIsDisplayed()
    }

    @Test
    fun kartenZeigenStandUndMerkenBleibt() {
        Speicher(app).sichere(listOf(Dot("pd-alt", "Dachboden", "AquaDot", "127.0.0.29", "0.9.0", gespeichert = true)))
        dot("127.0.0.21", "Küche", melden = true) { eigenesNetzLaeuft = true }
        starteApp()
        warteAuf("Küche")
        for (t in listOf("NICHT ERREICHBAR", "POWERDOT 146", "FW 1.4.0", "127.0.0.21", "EIGENES NETZ", "LEISTUNG", "SPANNUNG", "ENERGIE")) {
            rule.onNodeWithText(t).assertIsDisplayed()
        }
        fun oben(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        assertTrue(oben("Dachboden") < oben("Küche"))
        rule.onAllNodesWithText("◇").onFirst().tippe()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("◇").fetchSemanticsNodes().isEmpty() }
        // Ein neuer Start liest beide gemerkten Geräte wieder.
        val neu = Register(app, MainScope())
        assertEquals(setOf("pd-alt", "pd-127-0-0-21"), neu.geraete.value.map { it.id }.toSet())
    }

    @Test
    fun werteWahlNachLangemDruck() {
        val kueche = dot("127.0.0.21", "Küche", melden = true)
        starteApp()
        warteAuf("LEISTUNG")
        rule.onNodeWithText("Küche").performSemanticsAction(SemanticsActions.OnLongClick)
        warteAuf("Werte für Küche")
        rule.onNodeWithText("Temperatur").tippe()
        rule.onNodeWithText("Energie").tippe()
        rule.onNodeWithText("ÜBERNEHMEN").tippe()
        assertEquals(listOf("Temperatur", "Energie"), register.speicher.werte(kueche.id))
        warteAuf("TEMPERATUR")
        rule.waitUntil(15_000) { !zeigt("LEISTUNG") }
        rule.onNodeWithText("Küche").performSemanticsAction(SemanticsActions.OnLongClick)
        rule.onNodeWithText("STANDARD").tippe()
        assertEquals(emptyList<String>(), register.speicher.werte(kueche.id))
        warteAuf("LEISTUNG")
    }

    @Test
    fun umfrageHoltNeueWerteAusserInRuhe() {
        val kueche = dot("127.0.0.21", "Küche") { leistungW = 100.0 }
        starteApp()
        runBlocking { register.vonHand("127.0.0.21") }
        warteAuf("100 W")
        kueche.leistungW = 1234.0
        warteAuf("1.234 W")
        register.umfrageAussetzen(kueche.id)
        // Eine Runde, die das Gerät schon gewählt hat, fragt es noch; erst danach ruht es.
        val runde = register.puls.value
        rule.waitUntil(15_000) { register.puls.value != runde }
        kueche.leistungW = 777.0
        Thread.sleep(11_000)
        rule.waitForIdle()
        assertFalse(zeigt("777 W"))
        register.umfrageFortsetzen(kueche.id)
        warteAuf("777 W")
    }

    @Test
    fun verbundMeldetErreichbareMitglieder() {
        val werkstatt = dot("127.0.0.22", "Werkstatt")
        dot("127.0.0.24", "Bad")
        val kuecheAttrappe = dot("127.0.0.21", "Küche") { verbund += werkstatt; verbundAdressen += "127.0.0.24" }
        starteApp()
        val kueche = runBlocking { register.vonHand("127.0.0.21") }!!
        register.verbundFragen(kueche)
        warteAuf("2 weitere gemeldet.")
        // Die Liste ist länger als der Schirm: die Namen stehen im Register.
        fun gelistet() = register.geraete.value.map { it.name }.toSet()
        rule.waitUntil(15_000) { gelistet().containsAll(listOf("Werkstatt", "Bad")) }
        kuecheAttrappe.verbund += DotAttrappe("127.0.0.23", name = "Keller")
        register.verbundFragen(kueche)
        warteAuf("3 gemeldet, 2 davon vom Handy erreichbar.")
        assertTrue("Keller" in gelistet())
    }
}
