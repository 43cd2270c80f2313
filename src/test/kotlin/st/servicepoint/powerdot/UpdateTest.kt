package st.servicepoint.powerdot

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import st.servicepoint.powerdot.data.Chip
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.net.Firmware
import st.servicepoint.powerdot.net.Updater
import stubs.FirmwareServerAttrappe
import stubs.GithubAttrappe

/** Firmware: die Update-Seite, vom Handy, aus einer Datei, vom Gerät selbst und das Sammel-Update. */
class UpdateTest : AppTest() {
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own temp
     * directory and fresh servers.
     */
    private val quellen = Files.createTempDirectory("quellen").toFile()
    private val fwServer = FirmwareServerAttrappe(File(quellen, "fw")).starte()
    private val github = GithubAttrappe(File(quellen, "gh")).starte()

    @After
    fun quellenStoppen() {
        fwServer.stoppe()
        github.stoppe()
        // Runs after both servers are stopped, so no request still reads from the directory being
        // deleted.
        quellen.deleteRecursively()
    }

    /** Eine ESP32-Datei: 0xE9, Chip-ID in Byte 12/13, App-Beschreibung mit Fassung ab Byte 32. */
    private fun bin(fassung: String, chip: Int = Chip.S3.id, groesse: Int = 250_000) = ByteArray(groesse).also { b ->
        b[0] = 0xE9.toByte()
        // Only byte 12 is set; byte 13 stays 0, which is the high byte for any id below 256.
        b[12] = chip.toByte()
        // Read little-endian, as DotAttrappe.fassungAus folds them, these four bytes give the
        // magic 0xABCD5432.
        byteArrayOf(0x32, 0x54, 0xCD.toByte(), 0xAB.toByte()).copyInto(b, 32)
        // 48 is 32 + 16, the version field after the magic. The rest of the array stays zero, so
        // the string ends where fassungAus stops.
        fassung.toByteArray().copyInto(b, 48)
    }

    /**
     * For example, aufServer("146", "1.5.0") writes fw/146/stabil/fw-1.5.0.bin.
     */
    private fun aufServer(kennung: String, fassung: String) =
        File(quellen, "fw/$kennung/stabil").apply { mkdirs() }.resolve("fw-$fassung.bin").writeBytes(bin(fassung))

    private fun release(repo: String, tag: String, asset: String, alter: Int, vorab: Boolean = false, entwurf: Boolean = false) {
        val ordner = File(quellen, "gh/$repo/$tag").apply { mkdirs() }
        // The image carries the tag without its leading v, so v2.2.0-rc1 writes 2.2.0-rc1.
        File(ordner, asset).writeBytes(bin(tag.trimStart('v')))
        // Only the presence of the empty marker files flags a release as prerelease or draft.
        if (vorab) File(ordner, "VORAB").writeText("")
        if (entwurf) File(ordner, "ENTWURF").writeText("")
        // alter counts days at 86,400,000 ms each; alter = 3 dates the folder three days back,
        // which gives the releases their age order.
        ordner.setLastModified(System.currentTimeMillis() - alter * 86_400_000L)
    }

    private fun lage(modell: String, fw: String = "1.4.0", host: String? = null) =
        runBlocking { Updater.lage(register, Dot("x", modell = modell, fw = fw, host = host)) }

    @Test
    fun neuesteFassungNachQuelleVorabUndEntwurf() {
        aufServer("146", "1.5.0")
        // 1.5.0 is newer than the default installed 1.4.0, so lohnt holds.
        val eigen = lage("PowerDot 146") as Updater.Lage.Bekannt
        assertEquals("1.5.0" to Firmware.Weg.EIGEN, eigen.stand.fassung to eigen.stand.weg)
        assertTrue(eigen.lohnt)

        release("beispiel/PowerDot-Air-fw", "v2.1.0", "PowerDot_Air.ino.bin", alter = 3)
        release("beispiel/PowerDot-Air-fw", "v2.2.0-rc1", "PowerDot_Air.ino.bin", alter = 2, vorab = true)
        release("beispiel/PowerDot-Air-fw", "v2.3.0", "PowerDot_Air.ino.bin", alter = 1, entwurf = true)
        register.speicher.vorabFassungen = true
        // With prerelease on, rc1 wins over the older v2.1.0, while the draft v2.3.0 is skipped
        // even though it is newest.
        assertEquals("v2.2.0-rc1", (lage("PowerDot Air") as Updater.Lage.Bekannt).stand.fassung)
        register.speicher.vorabFassungen = false
        val air = lage("PowerDot Air", fw = "2.1.0-beta") as Updater.Lage.Bekannt
        assertEquals("v2.1.0" to Firmware.Weg.GITHUB, air.stand.fassung to air.stand.weg)
        // Installed 2.1.0-beta and release v2.1.0 differ only in their suffix.
        assertTrue(air.vergleich.nurSuffix)

        // Ein P146, dessen /pdinfo das Repo der Air nennt, wird gegen die Air geprüft.
        dot("127.0.0.21", "Küche") { pdinfo.put("repo", "beispiel/PowerDot-Air-fw") }
        // The repo named by the device's /pdinfo overrides the one the model name alone would
        // give.
        assertEquals("v2.1.0", (lage("PowerDot 146", host = "127.0.0.21") as Updater.Lage.Bekannt).stand.fassung)

        assertTrue((lage("AquaDot") as Updater.Lage.OhneRepo).grund.contains("kommt als Datei"))
        assertEquals("Für „vd700“ liegt auf fw-server.example noch keine Firmware.",
            (lage("PowerDot View 700") as Updater.Lage.Fehler).grund)
        github.stoppe()
        assertTrue((lage("PowerDot Air") as Updater.Lage.Fehler).grund.endsWith("GitHub antwortet auch nicht."))
    }

    @Test
    fun pruefungHaeltFalscheDateienAuf() {
        // 100,000 bytes / 1024 = 97.66, shown truncated as 97 kB.
        assertEquals("Die Datei ist mit 97 kB zu klein für eine PowerDot-Firmware.", Firmware.pruefe(ByteArray(100_000)))
        // An all-zero file of allowed size passes the size check but fails on the first byte.
        assertTrue(Firmware.pruefe(ByteArray(250_000))!!.contains("0xE9"))
        assertTrue(Firmware.pruefe(bin("1.5.0", chip = Chip.P4.id), Chip.S3)!!.startsWith("Diese Datei ist für ESP32-P4 übersetzt"))
        // A checksum that does not match the file's own is rejected with a message naming
        // Prüfsumme.
        assertTrue(Firmware.pruefe(bin("1.5.0"), Chip.S3, md5 = "0".repeat(32))!!.contains("Prüfsumme"))
        val gut = bin("1.5.0")
        // null means accepted: right chip and a checksum computed from the same bytes.
        assertNull(Firmware.pruefe(gut, Chip.S3, Firmware.pruefsumme(gut)))
    }

    @Test
    fun updateSeiteSpieltVomHandyEin() {
        aufServer("146", "1.5.0")
        val kueche = dot("127.0.0.21", "Küche")
        oeffne(kueche)
        menue("Update")
        warteAuf("Update verfügbar")
        rule.onNodeWithText("fw-server.example").assertExists()
        // The stub holds its answer for 7 s. It counts the /live.json calls made meanwhile into
        // abrufeBeimFlashen.
        kueche.flashDauerMs = 7_000
        // Two nodes carry this text; the test taps the second.
        rule.onAllNodesWithText("Vom Handy übertragen")[1].performScrollTo().tippe()
        // 30 s leaves room for the 7 s flash plus the restart.
        warteAuf("Übertragen, das Gerät startet neu.", 30_000)
        assertEquals("1.5.0", kueche.fw)
        // Solange übertragen wird (länger als eine Umfragerunde), fragt die Umfrage das Gerät nicht.
        assertEquals(0, kueche.abrufeBeimFlashen)
        // Die Umfrage bringt die neue Fassung, die Seite prüft neu.
        warteAuf("Firmware ist aktuell", 20_000)
    }

    @Test
    fun updateSeiteSpieltEineDateiEin() {
        val kueche = dot("127.0.0.21", "Küche")
        oeffne(kueche)
        menue("Update")
        rule.onNodeWithText("Datei wählen").performScrollTo().tippe()
        // 2048 bytes is 2 kB; the file is rejected before upload, so the device never receives it.
        waehleDatei(ablage.newFile("klein.bin").apply { writeBytes(ByteArray(2048)) })
        warteAuf("Die Datei ist mit 2 kB zu klein für eine PowerDot-Firmware.")
        assertNull(kueche.firmwareDatei)
        rule.onNodeWithText("Datei wählen").performScrollTo().tippe()
        waehleDatei(ablage.newFile("gut.bin").apply { writeBytes(bin("1.6.0")) })
        warteAuf("Übertragen, das Gerät startet neu.")
        assertEquals("1.6.0", kueche.fw)
    }

    @Test
    fun geraetLaedtSelbst() {
        val kueche = dot("127.0.0.21", "Küche")
        oeffne(kueche)
        menue("Update")
        fun knopf() = rule.onNodeWithText("Vom Gerät herunterladen").performScrollTo().tippe()
        knopf()
        // With releaseFassung null, the stub answers ok=false with an error, which the page shows
        // as no firmware found.
        warteAuf("Das Gerät findet keine Firmware (kein Internet). Der Weg über das Handy geht trotzdem.")
        kueche.releaseFassung = "1.4.0"
        kueche.letzterFehlschlag = "HTTP 404"
        knopf()
        // Equal versions give avail=false; the message shows the installed version with a v and
        // the latest without one.
        warteAuf("Das Gerät sieht auf fw-server.example kein neueres Release (installiert v1.4.0, neuestes 1.4.0).")
        assertTrue(zeigt("Letzter Fehlschlag am Gerät: HTTP 404"))
        kueche.releaseFassung = "1.5.0"
        // 1.5.0 is newer, so /githubupdate answers 202 and the stub sets fw to releaseFassung.
        knopf()
        warteAuf("Auftrag angenommen.")
        assertEquals("1.5.0", kueche.fw)
    }

    @Test
    fun sammelUpdateBringtDieAlten() {
        aufServer("146", "1.5.0")
        val kueche = dot("127.0.0.21", "Küche")
        // One device is outdated, one is current and one is an AquaDot without a repo, so exactly
        // one needs updating, hence "1 aktualisieren".
        dot("127.0.0.22", "Werkstatt") { fw = "1.5.0" }
        dot("127.0.0.23", "Keller") { modell = "AquaDot" }
        runBlocking { listOf("127.0.0.21", "127.0.0.22", "127.0.0.23").forEach { register.vonHand(it) } }
        starteApp()
        rule.onNodeWithText("⋮").tippe()
        rule.onNodeWithText("Sammel-Update").tippe()
        warteAuf("Update auf 1.5.0")
        warteAuf("Aktuell (1.5.0)")
        warteAuf("kein Release-Repo hinterlegt")
        rule.onNodeWithText("1 aktualisieren").tippe()
        warteAuf("Aktualisiert auf 1.5.0")
        warteAuf("Sammel-Update abgeschlossen.")
        assertEquals("1.5.0", kueche.fw)
        rule.onNodeWithContentDescription("Zurück").tippe()
        // Back on the list, all three devices added by vonHand are counted.
        warteAuf("3 Dots")
    }
}
