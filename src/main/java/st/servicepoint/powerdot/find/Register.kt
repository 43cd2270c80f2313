package st.servicepoint.powerdot.find

import android.content.Context
import java.util.Collections
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.data.Quelle
import st.servicepoint.powerdot.data.Speicher
import st.servicepoint.powerdot.data.Tresor
import st.servicepoint.powerdot.net.DotClient
import st.servicepoint.powerdot.net.Firmware
import st.servicepoint.powerdot.net.Github
import st.servicepoint.powerdot.net.Http

/**
 * Das Register aller bekannten Dots. mDNS, Rundruf und die Einzelsuche
 * finden Geräte; hier werden sie verschmolzen, mit den gemerkten
 * Geräten verkuppelt und über die ganze App geteilt.
 *
 * Ungemerkte Dots fallen nach einer Suche weg, wenn sie nicht mehr im
 * WLAN sind. Merken macht bleibend.
 */
class Register(kontext: Context, private val bereich: CoroutineScope) {

    val speicher = Speicher(kontext)
    val tresor = Tresor(kontext)
    /**
     * This lambda reads _geraete only when it is called. _geraete is initialised further down, so
     * it must not run while Register is still being constructed. Credentials are only sent when a
     * password is stored; the user name then defaults to "powerdot".
     */
    val http = Http(
        zugangFuer = { host -> _geraete.value.find { it.host == host }?.let { dot ->
            tresor.lies(Tresor.passwortSchlitz(dot.id))?.let { pw ->
                Http.Zugang(tresor.lies(Tresor.benutzerSchlitz(dot.id)) ?: "powerdot", pw)
            }
        } },
        netzwahl = WlanNetz(kontext),
    )

    /** GitHub und Firmware teilen dasselbe HTTP wie die Geräte. */
    val github = Github(http)
    val firmware = Firmware(http, github)

    private val mdns = MdnsSucher(kontext)
    private val rundruf = RundrufSucher(kontext)
    private val netz = NetzScan(kontext, http)

    private val _geraete = MutableStateFlow<List<Dot>>(speicher.lade())
    val geraete: StateFlow<List<Dot>> = _geraete.asStateFlow()

    private val _live = MutableStateFlow<Map<String, Live>>(emptyMap())
    /** dot-id → zuletzt gesehene Live-Daten. */
    val live: StateFlow<Map<String, Live>> = _live.asStateFlow()

    private val _laeuft = MutableStateFlow(false)
    val sucheLaeuft: StateFlow<Boolean> = _laeuft.asStateFlow()

    private val _meldung = MutableStateFlow<String?>(null)
    /** Kurze Rückmeldung für den Nutzer ("2 Geräte gefunden"). */
    val meldung: StateFlow<String?> = _meldung.asStateFlow()

    /** Die laufende Umfrage. */
    private var pulsschlag: Job? = null
    private val _puls = MutableStateFlow(0L)
    /** Zeitpunkt der letzten Umfragerunde; tickt etwa alle 5 s. */
    val puls: StateFlow<Long> = _puls.asStateFlow()

    /** Altlasten aus dem Tresor entfernen. */
    init { tresor.altlastWeg() }

    /** Geräte, die gerade nicht gefragt werden dürfen. */
    private val inRuhe = Collections.synchronizedSet(mutableSetOf<String>())

    fun umfrageAussetzen(id: String) { inRuhe.add(id) }
    fun umfrageFortsetzen(id: String) { inRuhe.remove(id) }

    fun starteSuche() {
        // Each find gets its own coroutine, so slow requests do not hold up the finder's callback.
        mdns.starte { fund -> bereich.launch { mdnsFund(fund) } }
        rundruf.starte { fund -> bereich.launch { rundrufFund(fund) } }
        starteUmfrage()
        ersterBlick()
    }

    /**
     * Ist nach vier Sekunden kein Gerät im WLAN zu sehen, wird einmal
     * von selbst das Netz durchsucht, sofern nicht schon eine Suche läuft.
     */
    private fun ersterBlick() {
        bereich.launch {
            delay(4_000)
            if (_geraete.value.any { it.imWlan() }) return@launch
            if (!_laeuft.value) netzDurchsuchen()
        }
    }

    fun stoppeSuche() {
        mdns.stoppe()
        rundruf.stoppe()
        pulsschlag?.cancel()
        pulsschlag = null
    }

    // ── Gerätemeldungen ──────────────────────────────────────────────────────

    /**
     * Aktive Netzsuche; danach werden verschwundene, ungemerkte Geräte
     * entfernt und das Ergebnis gemeldet.
     */
    fun netzDurchsuchen() {
        // Set before the launch, so a second request right after this one finds it running.
        if (!_laeuft.compareAndSet(false, true)) return
        bereich.launch {
            _meldung.value = "Suche im Netz…"
            var gefunden = 0
            // Even if the scan throws, cleanup still runs and _laeuft is reset. Otherwise every
            // later search would be blocked.
            runCatching {
                netz.suche { fund ->
                    gefunden++
                    uebernimm(fund.host, fund.live, Quelle.MDNS)
                }
            }
            val weg = raeumeAuf()
            _meldung.value = sucheMeldung(gefunden, weg)
            _laeuft.value = false
        }
    }

    /**
     * Entfernt nach einer Suche ungemerkte Dots, die nicht mehr im WLAN
     * sind, samt ihrer Live-Daten. Gemerkte bleiben.
     */
    private fun raeumeAuf(): Int {
        var weg = 0
        aendere { liste ->
            val neu = nachSuche(liste, System.currentTimeMillis())
            // Number removed. Example: 5 before and 3 kept gives 2.
            weg = liste.size - neu.size
            neu
        }
        if (weg > 0) {
            // Live data and storage are only touched when something was actually removed.
            val ids = _geraete.value.map { it.id }.toSet()
            _live.update { alt -> alt.filterKeys { it in ids } }
            speicher.sichere(_geraete.value)
        }
        return weg
    }

    /** Die Meldung nach dem Suchen. */
    private fun sucheMeldung(treffer: Int, weg: Int): String {
        // Example: 3 hits and 1 removed gives "3 Geräte gefunden, 1 verschwundenes entfernt."
        val grund = when (treffer) {
            0 -> "Kein Gerät im Netz gefunden"
            1 -> "1 Gerät gefunden"
            else -> "$treffer Geräte gefunden"
        }
        val räume = when (weg) {
            0 -> ""
            1 -> ", 1 verschwundenes entfernt"
            else -> ", $weg verschwundene entfernt"
        }
        return "$grund$räume."
    }

    /**
     * Fragt den Dot nach den anderen Geräten im Verbund und prüft, welche
     * davon vom Handy aus erreichbar sind.
     */
    fun verbundFragen(dot: Dot) {
        // Without a base address nothing happens and no message is shown.
        val quelle = dot.basis ?: return
        bereich.launch {
            _meldung.value = "Frage ${dot.anzeigeName}…"
            val client = DotClient(http, quelle)
            val verbund = client.verbundSuche()
            // Only addresses that verbundSuche did not already return, so no IP is asked twice.
            val erwartet = client.verbundListe().filter { ip -> verbund.none { it.ip == ip } }
            var erreichbar = 0
            for (fund in verbund) {
                val live = netz.frage(fund.ip, knapp = false)
                if (live != null) {
                    uebernimm(fund.ip, live, Quelle.VERBUND)
                    erreichbar++
                } else if (fund.modell.isNotBlank() || fund.name.isNotBlank()) {
                    // Nicht erreichbar, aber mit Name oder Modell gemeldet.
                    mische(Dot(
                        id = Dot.ersatzId(fund.ip),
                        name = fund.name, modell = fund.modell,
                        host = fund.ip,
                        quellen = setOf(Quelle.VERBUND),
                        zuletztWlanMs = 0L,
                    ))
                }
            }
            for (ip in erwartet) {
                val live = netz.frage(ip, knapp = false)
                if (live != null) { uebernimm(ip, live, Quelle.VERBUND); erreichbar++ }
            }
            // Example: 3 found, 1 expected, 2 reachable gives "4 gemeldet, 2 davon vom Handy
            // erreichbar."
            val gemeldet = verbund.size + erwartet.size
            _meldung.value = when {
                gemeldet == 0 -> "Der Dot sieht keine weiteren Geräte."
                erreichbar == gemeldet -> "$gemeldet weitere gemeldet."
                else -> "$gemeldet gemeldet, $erreichbar davon vom Handy erreichbar."
            }
        }
    }

    /**
     * Ein Gerät per Hand hinzufügen: gefragt wird nur die angegebene
     * Adresse. Was dort antwortet, wird gemerkt.
     */
    suspend fun vonHand(host: String): Dot? {
        val ziel = host.trim().removePrefix("http://").removeSuffix("/")
        if (ziel.isEmpty()) return null
        val live = netz.frage(ziel, knapp = false) ?: return null
        val dot = uebernimm(ziel, live, Quelle.HAND)
        speichere(dot.id, true)   // von Hand getippt → gemerkt
        // Returns the merged entry, which now carries gespeichert = true, rather than the freshly
        // built one.
        return _geraete.value.find { it.id == dot.id }
    }

    /**
     * Ein mDNS-Fund ist nur ein Hinweis. Antwortet das Gerät, wird es
     * übernommen; sonst bleibt ein Eintrag mit Ersatz-ID.
     */
    private suspend fun mdnsFund(fund: MdnsSucher.Fund) {
        // If there is no reply, the current time is kept, so the entry still counts as recently
        // seen in the WLAN.
        val live = netz.frage(fund.host, knapp = false)
        if (live != null) uebernimm(fund.host, live, Quelle.MDNS)
        else mische(Dot(
            id = Dot.ersatzId(fund.host), name = fund.name, modell = fund.modell,
            host = fund.host, quellen = setOf(Quelle.MDNS),
            zuletztWlanMs = System.currentTimeMillis(),
        ))
    }

    private suspend fun rundrufFund(fund: RundrufSucher.Fund) {
        // Ist das Gerät schon im WLAN bekannt, muss es nicht erneut
        // gefragt werden.
        if (_geraete.value.find { it.host == fund.host }?.imWlan() == true) return
        val live = netz.frage(fund.host, knapp = false)
        if (live != null) uebernimm(fund.host, live, Quelle.RUNDRUF)
        else mische(Dot(
            id = Dot.ersatzId(fund.host),
            host = fund.host, quellen = setOf(Quelle.RUNDRUF),
            zuletztWlanMs = System.currentTimeMillis(),
        ))
    }

    /**
     * Ein Live-Gespräch ist der Ausweis: Name, Modell und ID kommen vom
     * Dot. Liefert er keine ID, wird eine Ersatz-ID aus dem Host gebildet.
     */
    private fun uebernimm(host: String, live: Live, quelle: Quelle): Dot {
        val id = if (live.id.isNullOrBlank()) Dot.ersatzId(host) else live.id
        val dot = Dot(
            id = id, name = live.name, modell = live.modell, host = host,
            fw = live.fw, quellen = setOf(quelle),
            zuletztWlanMs = System.currentTimeMillis(), laufzeitS = live.laufzeitS,
            akku = live.werte.firstOrNull { it.name.equals("Akku", true) }?.wert?.roundToInt(),
        )
        // Live data is stored before the merge, so a listed device already has its live entry.
        _live.update { it + (id to live) }
        mische(dot)
        return dot
    }

    private fun mische(neu: Dot) = aendere { alt -> mischeIn(alt, neu) }

    /**
     * Sortierung: gemerkte zuerst, im WLAN hörbare danach, alphabetisch
     * dahinter.
     */
    private fun sortiert(liste: List<Dot>): List<Dot> {
        // The time is taken once so that imWlan gives the same answer for a device throughout one
        // sort, keeping the comparator consistent.
        val jetzt = System.currentTimeMillis()
        return liste.sortedWith(
            compareByDescending<Dot> { it.gespeichert }
                .thenByDescending { it.imWlan(jetzt) }
                .thenBy { it.anzeigeName.lowercase() },
        )
    }

    /**
     * Every change to _geraete goes through this read-modify-write. The lock keeps the polling
     * coroutines on IO and the search coroutines from overwriting each other's results.
     */
    @Synchronized
    private fun aendere(f: (List<Dot>) -> List<Dot>) {
        _geraete.value = sortiert(f(_geraete.value))
    }

    // ── Aktionen für die UI ──────────────────────────────────────────────────

    fun speichere(id: String, ja: Boolean) {
        // An unknown ID leaves the list unchanged, but the list is still saved.
        aendere { liste -> liste.map { if (it.id == id) it.copy(gespeichert = ja) else it } }
        speicher.sichere(_geraete.value)
    }

    fun entferne(id: String) {
        aendere { liste -> liste.filterNot { it.id == id } }
        tresor.loesche(Tresor.passwortSchlitz(id))
        tresor.loesche(Tresor.benutzerSchlitz(id))
        speicher.sichere(_geraete.value)
    }

    fun setzeSchutz(id: String, benutzer: String, passwort: String?): Boolean {
        // The password is written first. If that fails, nothing else is changed.
        val gemerkt = tresor.schreibe(Tresor.passwortSchlitz(id), passwort)
        if (!gemerkt) return false
        // Ohne Passwort kein Name: Basic-Auth ohne Pass ist kein Auth.
        val benannt = tresor.schreibe(
            Tresor.benutzerSchlitz(id), if (passwort.isNullOrEmpty()) null else benutzer,
        )
        if (!benannt) return false
        // Even when the password is removed, the device stays remembered; only geschuetzt becomes
        // false.
        aendere { liste ->
            liste.map {
                // Ein geschütztes Gerät wird zugleich gemerkt.
                if (it.id == id) it.copy(
                    gespeichert = true,
                    geschuetzt = !passwort.isNullOrEmpty(),
                ) else it
            }
        }
        speicher.sichere(_geraete.value)
        return true
    }

    fun schutzDaten(id: String): Pair<String, String>? {
        val pw = tresor.lies(Tresor.passwortSchlitz(id)) ?: return null
        // Same default user name as the Http access lambda.
        return (tresor.lies(Tresor.benutzerSchlitz(id)) ?: "powerdot") to pw
    }

    fun meldungWeg() { _meldung.value = null }

    /** Setzt eine Rückmeldung für die UI. */
    fun melde(text: String) { _meldung.value = text }

    /**
     * Regelmäßig nachfragen: etwa alle 5 s die Live-Daten jedes Geräts mit
     * bekannter Adresse, außer den gerade ruhenden.
     */
    private fun starteUmfrage() {
        // Only one polling loop at a time. stoppeSuche clears the job so it can be started again.
        if (pulsschlag?.isActive == true) return
        pulsschlag = bereich.launch(Dispatchers.IO) {
            while (isActive) {
                // Snapshot at the start of the round. Devices added or paused meanwhile are only
                // taken into account in the next round.
                val ziele = _geraete.value
                    .filter { it.host != null && it.id !in inRuhe }
                // Waits for all parallel requests of this round. A round therefore takes the
                // slowest reply plus 5 s, not exactly 5 s.
                coroutineScope {
                    ziele.forEach { dot ->
                        launch {
                            val basis = dot.basis ?: return@launch
                            // Der DotClient nutzt das gemeinsame Http samt
                            // Zugangsdaten.
                            val neu = runCatching {
                                DotClient(http, basis).live()
                            }.getOrNull() ?: return@launch
                            uebernimm(basis.removePrefix("http://"), neu, Quelle.MDNS)
                        }
                    }
                }
                // Ticks even if no device answered.
                _puls.value = System.currentTimeMillis()
                delay(5_000)
            }
        }
    }

    fun client(dot: Dot): DotClient? = dot.basis?.let { DotClient(http, it) }

    companion object {
        /** Frische-Regel: gespeichert bleibt immer; ungespeichert nur,
         *  solange im WLAN. */
        fun nachSuche(liste: List<Dot>, jetzt: Long): List<Dot> =
            liste.filter { it.gespeichert || it.imWlan(jetzt) }

        /**
         * Mischt einen Fund in die Liste: bekannte IDs werden ergänzt,
         * neue angehängt.
         */
        fun mischeIn(bisher: List<Dot>, neu: Dot): List<Dot> {
            val liste = bisher.toMutableList()
            neu.host?.let { host ->
                // host:-Entwurf wird echt, sobald die wirkliche ID bekannt
                // ist – er räumt sich an diesem Host selbst weg.
                if (!neu.id.startsWith(Dot.ERSATZ_PRAEFIX)) {
                    liste.removeAll {
                        it.id.startsWith(Dot.ERSATZ_PRAEFIX) && it.host == host && it.id != neu.id
                    }
                }
            }
            val i = liste.indexOfFirst { it.id == neu.id }
            if (i < 0) {
                liste.add(neu)
            } else {
                val alt = liste[i]
                // Merge rules: blank name or model and null host or firmware keep the old value.
                // The flags are OR-ed, so a merge can never clear gespeichert or geschuetzt; that
                // is why speichere copies directly instead of merging. zuletztWlanMs takes the
                // maximum, so an entry with 0 never makes a device look older. A runtime of 0
                // keeps the old one.
                liste[i] = alt.copy(
                    name = neu.name.ifBlank { alt.name },
                    modell = neu.modell.ifBlank { alt.modell },
                    host = neu.host ?: alt.host,
                    fw = neu.fw ?: alt.fw,
                    gespeichert = alt.gespeichert || neu.gespeichert,
                    geschuetzt = alt.geschuetzt || neu.geschuetzt,
                    quellen = alt.quellen + neu.quellen,
                    zuletztWlanMs = maxOf(alt.zuletztWlanMs, neu.zuletztWlanMs),
                    laufzeitS = if (neu.laufzeitS > 0) neu.laufzeitS else alt.laufzeitS,
                    akku = neu.akku ?: alt.akku,
                )
            }
            return liste
        }
    }
}
