package st.servicepoint.powerdot

import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Speicher
import st.servicepoint.powerdot.data.Tresor
import st.servicepoint.powerdot.net.DotClient
import stubs.DotAttrappe
import stubs.SchluesselAttrappe

/** Die Geräteseite: Weboberfläche, Zugang, Sicherung, Diagnose und die großen Knöpfe. */
class GeraetTest : AppTest() {

    private fun webView(): WebView {
        fun suche(v: View): WebView? = v as? WebView
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { suche(g.getChildAt(it)) } }
        return suche(aktivitaet().window.decorView)!!
    }

    private fun anfrage(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun seiteZeigtNameWlanUndAkkuUndZurueckFuehrtZurListe() {
        val kueche = dot("127.0.0.21", "Küche") { akku = 25 }
        val dot = oeffne(kueche)
        warteAuf("25 %")
        rule.onNodeWithText("WLAN").assertIsDisplayed()
        rule.onNodeWithContentDescription("Zurück").tippe()
        warteAuf("gezogen: neu suchen")
        rule.onNodeWithText("Küche").tippe()
        warteAufBeschreibung("Menü")
        // Verschwindet das Gerät aus dem Register, geht es zurück zur Liste.
        register.entferne(dot.id)
        warteAuf("Noch kein Gerät gefunden")
    }

    @Test
    fun webAnsichtLaedtMeldetPasswortUndLaedtHerunter() {
        val dot = oeffne(dot("127.0.0.21", "Küche"))
        val web = webView()
        assertEquals("http://127.0.0.21/", shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        val antworten = mutableListOf<String>()
        val griff = object : HttpAuthHandler() {
            override fun proceed(benutzer: String, passwort: String) { antworten += "$benutzer:$passwort" }
            override fun cancel() { antworten += "abgebrochen" }
        }
        client.onReceivedHttpAuthRequest(web, griff, "127.0.0.21", "PowerDot")
        warteAuf("Das Gerät verlangt ein Passwort — unter dem Schloss oben eintragen.")
        assertTrue(register.setzeSchutz(dot.id, "powerdot", "geheim"))
        client.onReceivedHttpAuthRequest(web, griff, "127.0.0.21", "PowerDot")
        // Ein anderer Host bekommt die Daten dieses Geräts nicht.
        client.onReceivedHttpAuthRequest(web, griff, "127.0.0.22", "PowerDot")
        assertEquals(listOf("abgebrochen", "powerdot:geheim", "abgebrochen"), antworten)

        shadowOf(web).downloadListener.onDownloadStart(
            "http://127.0.0.21/export/data.csv", "", "attachment; filename=\"../log.csv\"", "text/csv", 10)
        warteAuf("log.csv wird geladen.")
        val laden = shadowOf(app.getSystemService(DownloadManager::class.java))
        val auftrag = shadowOf((0L..9L).firstNotNullOf { laden.getRequest(it) })
        assertEquals("log.csv", auftrag.title)
        assertTrue(auftrag.requestHeaders.any { it.first == "Authorization" && it.second.startsWith("Basic ") })
    }

    @Test
    fun webAnsichtLenktLinksUm() {
        dot("127.0.0.22", "Werkstatt")
        val kueche = dot("127.0.0.21", "Küche")
        runBlocking { register.vonHand("127.0.0.22") }
        oeffne(kueche)
        val web = webView()
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, anfrage("http://127.0.0.22/")))
        warteAuf("Du siehst jetzt Werkstatt.")
        assertTrue(client.shouldOverrideUrlLoading(web, anfrage("https://musterwerk.example/hilfe")))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).nextStartedActivity.action)
        assertTrue(client.shouldOverrideUrlLoading(web, anfrage("http://127.0.0.21/ota")))
        warteAuf("Installiert")
    }

    @Test
    fun webAnsichtZeigtFehlerUndSeitenDialoge() {
        oeffne(dot("127.0.0.21", "Küche"))
        val web = webView()
        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "http://127.0.0.21/", null)
        client.onReceivedError(web, anfrage("http://127.0.0.21/"), object : WebResourceError() {
            override fun getErrorCode() = -6
            override fun getDescription(): CharSequence = "net::ERR_CONNECTION_REFUSED"
        })
        warteAuf("Keine Verbindung")
        rule.onNodeWithText("Nochmal versuchen").tippe()
        rule.waitUntil(15_000) { !zeigt("Keine Verbindung") }

        val chrome = shadowOf(web).webChromeClient
        val ergebnisse = mutableListOf<String>()
        val merke = JsResult.ResultReceiver { ergebnisse += if (it is JsPromptResult) "prompt:${it.stringResult}" else "ja=${it.result}" }
        val frage = JsResult(merke)
        rule.runOnUiThread { chrome.onJsConfirm(web, "", "Wirklich löschen?", frage) }
        warteAuf("Wirklich löschen?")
        rule.onNodeWithText("Nein").tippe()
        assertTrue(shadowOf(frage).wasCancelled())
        rule.runOnUiThread { chrome.onJsPrompt(web, "", "Neuer Name?", "Küche", JsPromptResult(merke)) }
        warteAuf("Neuer Name?")
        rule.onNode(hasSetTextAction()).performTextClearance()
        rule.onNode(hasSetTextAction()).performTextInput("Diele")
        rule.onNodeWithText("Ja").tippe()
        rule.runOnUiThread { chrome.onJsAlert(web, "", "Gespeichert!", JsResult(merke)) }
        rule.onNodeWithText("Verstanden").tippe()
        assertEquals(listOf("prompt:Diele", "ja=true"), ergebnisse)
    }

    @Test
    fun schutzEinrichtenAnmeldenUndEntfernen() {
        val kueche = dot("127.0.0.21", "Küche")
        val dot = oeffne(kueche)
        kueche.anmeldung = "digest"
        kueche.passwort = "geheim"
        menue("Schutz einrichten")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("geheim")
        rule.onNodeWithText("PASSWORT SPEICHERN").tippe()
        warteAuf("Zugang gespeichert.")
        // Mit Digest-Anmeldung antwortet das geschützte Gerät; mit Basic ebenso.
        val client = register.client(register.geraete.value.single())!!
        assertNotNull(runBlocking { client.live() })
        kueche.anmeldung = "basic"
        assertNotNull(runBlocking { client.einstellungen() })
        rule.onNodeWithContentDescription("Zurück").tippe()
        warteAufBeschreibung("geschützt")

        rule.onNodeWithText("Küche").tippe()
        menue("Schutz einrichten")
        rule.onAllNodes(hasSetTextAction())[1].performTextClearance()
        rule.onNodeWithText("PASSWORT SPEICHERN").tippe()
        warteAuf("Zugang entfernt.")
        assertNull(register.schutzDaten(dot.id))

        SchluesselAttrappe.verweigert = true
        try {
            menue("Schutz einrichten")
            rule.onAllNodes(hasSetTextAction())[1].performTextInput("neu")
            rule.onNodeWithText("PASSWORT SPEICHERN").tippe()
            warteAuf("Der Schlüsselspeicher des Handys hat das Passwort nicht angenommen.")
        } finally {
            SchluesselAttrappe.verweigert = false
        }
    }

    @Test
    fun tresorRaeumtUnlesbaresWeg() {
        val tresor = Tresor(app)
        assertTrue(tresor.schreibe(Tresor.passwortSchlitz("a"), "geheim"))
        assertEquals("geheim", tresor.lies(Tresor.passwortSchlitz("a")))
        // Der Schlüssel ist weg (etwa nach einer Neuinstallation): was blieb, ist nicht mehr lesbar.
        SchluesselAttrappe.schluessel.clear()
        assertTrue(tresor.schreibe(Tresor.passwortSchlitz("b"), "neu"))
        tresor.altlastWeg()
        val prefs = app.getSharedPreferences("pd_tresor", 0)
        assertEquals(setOf(Tresor.passwortSchlitz("b")), prefs.all.keys)
    }

    @Test
    fun sichernSchreibtDieSicherungInDieGewaehlteDatei() {
        oeffne(dot("127.0.0.21", "Küche"))
        menue("Sichern")
        val ziel = ablage.newFile("sicherung.json")
        val gestartet = waehleDatei(ziel)
        assertTrue(gestartet.getStringExtra(Intent.EXTRA_TITLE)!!.matches(Regex("""PowerDot-Sicherung-Küche-\d{4}-\d\d-\d\d-\d{4}\.json""")))
        warteAuf("Gespeichert.")
        val json = JSONObject(ziel.readText())
        assertEquals(80, json.getJSONObject("einstellungen").getInt("bright"))
        assertTrue(json.getString("sync").contains("modi"))
    }

    @Test
    fun zurueckspielenSchicktDenSyncBlock() {
        val kueche = dot("127.0.0.21", "Küche")
        oeffne(kueche)
        val sicherung = ablage.newFile("sicherung.json").apply {
            writeText(JSONObject().put("sync", """{"modi":["Uhr"],"bright":40}""").toString())
        }
        menue("Zurück")
        rule.onNodeWithText("Datei wählen").tippe()
        waehleDatei(sicherung)
        warteAuf("Einstellungen übernommen.")
        assertEquals("""{"modi":["Uhr"],"bright":40}""", kueche.sync)

        menue("Zurück")
        rule.onNodeWithText("Datei wählen").tippe()
        waehleDatei(ablage.newFile("alt.json").apply { writeText("""{"geraet":"Küche"}""") })
        warteAuf("In dieser Datei steht kein zurückspielbarer Teil.")
        menue("Zurück")
        rule.onNodeWithText("Datei wählen").tippe()
        waehleDatei(File("/nicht/da.json"))
        warteAuf("Die Datei ließ sich nicht lesen.")
    }

    @Test
    fun diagnoseAuchOhneAntwort() {
        Speicher(app).sichere(listOf(Dot("pd-alt", "Dachboden", "AquaDot", "127.0.0.29", "0.9.0", gespeichert = true)))
        starteApp()
        rule.onNodeWithText("Dachboden").tippe()
        menue("Diagnose")
        warteAuf("Gerät antwortet nicht — sammle, was da ist…")
        val ziel = ablage.newFile("diagnose.txt")
        val gestartet = waehleDatei(ziel)
        assertTrue(gestartet.getStringExtra(Intent.EXTRA_TITLE)!!.startsWith("PowerDot-Diagnose-Dachboden-"))
        warteAuf("Gespeichert.")
        val bericht = ziel.readText()
        assertTrue(bericht.contains("Erreichbar            nein"))
        assertTrue(bericht.contains("nicht erreichbar"))
    }

    @Test
    fun neustartNetzUndWerksresetMitToken() {
        val kueche = dot("127.0.0.21", "Küche") { eigenesNetzAn = true; eigenesNetzLaeuft = true }
        oeffne(kueche)
        menue("Neustart")
        rule.onNodeWithText("Neu starten").tippe()
        warteAuf("Neustart läuft.")
        assertEquals(1, kueche.neustarts)

        menue("Netz")
        rule.onNodeWithText("Ausschalten").tippe()
        warteAuf("Eigenes Netz ausgeschaltet — das Gerät startet neu.")
        assertFalse(kueche.eigenesNetzAn)

        kueche.tokenAblehnen = true
        menue("Reset")
        rule.onNodeWithText("Zurücksetzen").tippe()
        warteAuf("Token abgelehnt.")
        kueche.tokenAblehnen = false
        menue("Reset")
        rule.onNodeWithText("Zurücksetzen").tippe()
        warteAuf("Werksreset ausgeführt, das Gerät startet neu.")
        assertEquals("PowerDot", kueche.name)
    }

    @Test
    fun entfernenNimmtGeraetUndZugang() {
        val dot = oeffne(dot("127.0.0.21", "Küche"))
        assertTrue(register.setzeSchutz(dot.id, "powerdot", "geheim"))
        menue("Entfernen")
        rule.onNodeWithText("Entfernen").tippe()
        warteAuf("Noch kein Gerät gefunden")
        assertTrue(register.geraete.value.isEmpty())
        assertNull(register.schutzDaten(dot.id))
    }

    @Test
    fun werteAusDemMenue() {
        oeffne(dot("127.0.0.21", "Küche"))
        menue("Werte")
        warteAuf("Werte für Küche")
        rule.onNodeWithText("Spannung").tippe()
        rule.onNodeWithText("ÜBERNEHMEN").tippe()
        assertEquals(listOf("Spannung"), register.speicher.werte(register.geraete.value.single().id))
    }

    @Test
    fun einstellungsAufrufeUndVerlauf() = runBlocking {
        val kueche = dot("127.0.0.21", "Küche")
        val client = DotClient(st.servicepoint.powerdot.net.Http(), "http://127.0.0.21")
        assertTrue(client.helligkeit(5).gelungen)
        assertTrue(client.ruhezeit(500).gelungen)
        assertTrue(client.lautstaerke(150).gelungen)
        assertTrue(client.wechselzeit(99).gelungen)
        assertTrue(client.display(false).gelungen)
        assertTrue(client.sprache("en").gelungen)
        val e = kueche.einstellungen
        assertEquals(listOf(10, 300, 100, 60, 0, "en"), listOf(e["bright"], e["timeout"], e["vol"], e["scroll"], e["display"], e["lang"]))
        Thread.sleep(1500)
        val verlauf = client.verlauf(punkte = 5, metriken = 3)!!
        assertEquals(3, verlauf.reihen.size)
        assertTrue(verlauf.reihen.all { r -> r.isNotEmpty() && r.all { it != null } })
    }
}
