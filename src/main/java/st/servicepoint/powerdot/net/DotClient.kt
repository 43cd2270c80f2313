package st.servicepoint.powerdot.net

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.data.UpdateStand
import st.servicepoint.powerdot.data.Verlauf

/**
 * Spricht die HTTP-Schnittstelle eines Powerdot-Geräts an.
 * [basis] ist die Geräteadresse; die Pfade werden mit führendem Schrägstrich angehängt.
 */
class DotClient(private val http: Http, private val basis: String) {

    // -------------------------------------------------------------------
    // Ablesen
    // -------------------------------------------------------------------

    suspend fun live(): Live? = lies {
        val antwort = http.get("$basis/live.json", 5000)
        if (antwort.ok) Live.ausJson(antwort.text) else null
    }

    /** Verlaufsdaten mit [punkte] Messpunkten über die letzten [minuten] Minuten. */
    suspend fun verlauf(punkte: Int = 120, minuten: Int = 1440,
                        metriken: Int): Verlauf? = lies {
        // The defaults ask for 120 points over 1440 minutes, which is one point every 12 minutes.
        val antwort = http.get("$basis/histdata?pts=$punkte&mins=$minuten", 12000)
        if (antwort.ok) Verlauf.ausJson(antwort.text, metriken) else null
    }

    suspend fun einstellungen(): JSONObject? = lies {
        // No timeout is passed, so the Http default applies.
        val antwort = http.get("$basis/settingsdata")
        if (antwort.ok) JSONObject(antwort.text) else null
    }

    suspend fun pdinfo(): JSONObject? = lies {
        val antwort = http.get("$basis/pdinfo", 12000)
        if (antwort.ok) JSONObject(antwort.text) else null
    }

    // -------------------------------------------------------------------
    // Verbund - die Geräte, mit denen dieses Gerät sich abgleicht
    // -------------------------------------------------------------------

    data class VerbundFund(val ip: String, val name: String, val id: String, val modell: String)

    /** Sucht im eigenen Netz nach Geräten zum Andocken. */
    suspend fun verbundSuche(): List<VerbundFund> = lies {
        val antwort = http.get("$basis/fleetscan", 12000)
        /**
         * A failed request gives an empty list. An exception makes lies return null, which the
         * trailing ?: also turns into an empty list, so callers never see null.
         */
        if (!antwort.ok) return@lies emptyList<VerbundFund>()
        val funde = JSONArray(antwort.text)
        (0 until funde.length()).mapNotNull { i ->
            val eintrag = funde.optJSONObject(i) ?: return@mapNotNull null
            // optString gives "" for a missing key, so the fields are never null. Array entries
            // that are not objects are dropped.
            VerbundFund(eintrag.optString("ip"), eintrag.optString("name"),
                        eintrag.optString("id"), eintrag.optString("mdl"))
        }
    } ?: emptyList()

    /** Die gespeicherte Liste der Geräte, mit denen dieses Gerät abgleicht. */
    suspend fun verbundListe(): List<String> = lies {
        val antwort = http.get("$basis/fleetcfg", 8000)
        if (!antwort.ok) return@lies emptyList<String>()
        // Each line is trimmed first. Blank lines and lines starting with "#" are skipped, so "  #
        // note" is dropped as well.
        antwort.text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .toList()
    } ?: emptyList()

    // -------------------------------------------------------------------
    // Synchronisation
    // -------------------------------------------------------------------

    /** Der Auszug der Einstellungen dieses Geräts, den andere übernehmen können. */
    suspend fun syncHolen(alles: Boolean = true): String? = lies {
        // The all=1 parameter is only sent when alles is true.
        val antwort = http.get("$basis/syncget${if (alles) "?all=1" else ""}", 10000)
        if (antwort.ok) antwort.text else null
    }

    /**
     * Lässt ein anderes Gerät sich auf den mitgegebenen Auszug angleichen.
     *
     * Das Gerät lehnt Aufrufe mit fremdem Ursprung ab, darum wird der
     * Origin-Header auf die IP-Adresse [zielIp] gesetzt.
     */
    suspend fun syncSetzen(rumpf: String, zielIp: String): Ergebnis {
        return try {
            val antwort = http.post(
                "$basis/syncput", rumpf, leseZeitMs = 15000,
                kopfzeilen = mapOf("Origin" to "http://$zielIp"))
            when {
                antwort.ok -> Ergebnis.Gut("Einstellungen übernommen.")
                antwort.code == 403 ->
                    Ergebnis.Schlecht("Das Gerät hat die Übernahme abgelehnt (fremder Ursprung). Es muss über seine IP-Adresse angesprochen werden, nicht über den Namen.")
                else -> Ergebnis.Schlecht(antwort.text.ifBlank { "HTTP ${antwort.code}" })
            }
        } catch (e: Exception) {
            Ergebnis.Schlecht(grund(e))
        }
    }

    /** Schaltet das Eigene Netz (Access Point) eines Geräts an oder aus. Startet es neu. */
    suspend fun eigenesNetz(an: Boolean, zielIp: String): Ergebnis {
        return try {
            val antwort = http.post(
                "$basis/apnet", "an=${if (an) 1 else 0}", leseZeitMs = 8000,
                kopfzeilen = mapOf("Origin" to "http://$zielIp"))
            when {
                antwort.ok -> Ergebnis.Gut(if (an) "Eigenes Netz eingeschaltet — das Gerät startet neu."
                                            else "Eigenes Netz ausgeschaltet — das Gerät startet neu.")
                antwort.code == 403 -> Ergebnis.Schlecht("Das Gerät hat den Aufruf abgelehnt (fremder Ursprung).")
                else -> Ergebnis.Schlecht(antwort.text.ifBlank { "HTTP ${antwort.code}" })
            }
        } catch (e: Exception) {
            // Das Gerät kappt beim Umschalten die Verbindung - also erfolgreich.
            Ergebnis.Gut("Das Gerät startet neu.")
        }
    }

    // -------------------------------------------------------------------
    // Die Brücken
    // -------------------------------------------------------------------

    suspend fun haStand(): JSONObject? = lies {
        val antwort = http.get("$basis/hastatus", 6000)
        if (antwort.ok) JSONObject(antwort.text) else null
    }

    suspend fun loxStand(): JSONObject? = lies {
        val antwort = http.get("$basis/loxstatus", 6000)
        if (antwort.ok) JSONObject(antwort.text) else null
    }

    // -------------------------------------------------------------------
    // Update-Seite: Token, Prüfung, Übernahme
    // -------------------------------------------------------------------

    /** Liest das CSRF-Token aus der Update-Seite des Geräts. */
    suspend fun token(): String? = lies {
        val antwort = http.get("$basis/ota", 10000)
        // Takes the first hex string assigned to var CSRF in the page, e.g. var CSRF = 'a1b2'
        // gives "a1b2". Returns null if the page has no such line.
        if (antwort.ok) TOKEN_MUSTER.find(antwort.text)?.groupValues?.getOrNull(1) else null
    }

    /** Fragt das Gerät, ob eine neuere Firmware verfügbar ist. */
    suspend fun pruefeUpdate(): UpdateStand? = lies {
        val antwort = http.get("$basis/checkupdate", 60000)
        if (antwort.ok) UpdateStand.ausJson(antwort.text) else null
    }

    /**
     * Das Gerät lädt die Firmware selbst und flasht.
     *
     * „202" = Auftrag angenommen, läuft im Hintergrund; „OK" = fertig geflasht;
     * „403" = Token abgelehnt. Reißt die Verbindung ab, gilt das als Neustart.
     */
    suspend fun updateVomGeraet(token: String): Ergebnis {
        return try {
            // The timeout is 420 000 ms, i.e. 7 minutes, because the device may only answer once
            // the download and flash are done.
            val antwort = http.post("$basis/githubupdate?csrf=$token", leseZeitMs = 420_000)
            when {
                // 202 is tested before ok, so an accepted background job gets its own message
                // whether or not ok also holds for 202.
                antwort.code == 202 -> Ergebnis.Gut(
                    "Auftrag angenommen. Das Gerät startet neu und lädt die Firmware dabei " +
                    "— das dauert ein paar Minuten. Danach hier nachsehen, ob die Fassung gewechselt hat.")
                antwort.ok -> Ergebnis.Gut("Geflasht, das Gerät startet neu.")
                antwort.code == 403 ->
                    Ergebnis.Schlecht("Token abgelehnt - Gerät neu gestartet? Nochmal versuchen.")
                else -> Ergebnis.Schlecht(antwort.text.ifBlank { "HTTP ${antwort.code}" })
            }
        } catch (e: Exception) {
            // Der Neustart nach dem Flashen trennt die Verbindung.
            Ergebnis.Gut("Verbindung abgerissen - das ist beim Neustart nach dem Flashen normal.")
        }
    }

    /** Überträgt eine vom Nutzer gewählte Firmware-Datei an das Gerät. */
    suspend fun updateVonHand(
        token: String,
        dateiname: String,
        bin: ByteArray,
        fortschritt: (gesendet: Long, gesamt: Long) -> Unit,
    ): Ergebnis {
        return try {
            val antwort = http.postDatei(
                "$basis/update?csrf=$token", feld = "firmware",
                dateiname = dateiname, inhalt = bin, fortschritt = fortschritt)
            when {
                antwort.ok -> Ergebnis.Gut("Übertragen, das Gerät startet neu.")
                antwort.code == 403 ->
                    Ergebnis.Schlecht("Token abgelehnt - Gerät neu gestartet? Nochmal versuchen.")
                // On 507 the device's own text, or a default, is kept and a hint on freeing memory
                // is appended.
                antwort.code == 507 ->
                    Ergebnis.Schlecht(
                        (antwort.text.ifBlank { "Zu wenig Speicher." }) +
                        "\n\nWas hilft: die Einstellungsseite des Geräts schließen, das Gerät " +
                        "neu starten (Menü oben) und es dann gleich noch einmal versuchen.")
                else -> Ergebnis.Schlecht(antwort.text.ifBlank { "HTTP ${antwort.code}" })
            }
        } catch (e: Exception) {
            Ergebnis.Schlecht("Übertragung abgebrochen: ${grund(e)}")
        }
    }

    // -------------------------------------------------------------------
    // Die großen Knöpfe
    // -------------------------------------------------------------------

    suspend fun neustart(token: String): Ergebnis {
        return try {
            // Only 5 s are allowed. A dropped connection ends up in the catch below and counts as
            // success.
            val antwort = http.post("$basis/reboot?csrf=$token", leseZeitMs = 5000)
            when {
                antwort.ok -> Ergebnis.Gut("Neustart läuft.")
                antwort.code == 403 -> Ergebnis.Schlecht("Token abgelehnt.")
                else -> Ergebnis.Schlecht(antwort.text.ifBlank { "HTTP ${antwort.code}" })
            }
        } catch (e: Exception) {
            // Der Neustart kappt selbst die Verbindung - das ist der Erfolg.
            Ergebnis.Gut("Neustart läuft.")
        }
    }

    suspend fun werksreset(token: String): Ergebnis {
        return try {
            // Das Token geht zusätzlich im Rumpf mit.
            val antwort = http.post("$basis/factoryreset?csrf=$token", "csrf=$token", leseZeitMs = 10000)
            when {
                antwort.ok -> Ergebnis.Gut("Werksreset ausgeführt, das Gerät startet neu.")
                antwort.code == 403 -> Ergebnis.Schlecht("Token abgelehnt.")
                else -> Ergebnis.Schlecht(antwort.text.ifBlank { "HTTP ${antwort.code}" })
            }
        } catch (e: Exception) {
            // Unlike neustart, a missing answer here is reported as failure, even though the
            // device restarts after a reset.
            Ergebnis.Schlecht("Keine Antwort: ${grund(e)}")
        }
    }

    // -------------------------------------------------------------------
    // Schreibende Einstellungen
    // -------------------------------------------------------------------

    suspend fun helligkeit(prozent: Int) = einfach("/setbright?v=${prozent.coerceIn(HELL_MIN, 100)}")

    /**
     * The value is clamped to 0..300, e.g. 500 becomes 300.
     */
    suspend fun ruhezeit(sekunden: Int) = einfach("/settimeout?v=${sekunden.coerceIn(0, RUHE_MAX)}")

    suspend fun lautstaerke(prozent: Int) = einfach("/setvol?v=${prozent.coerceIn(0, 100)}")

    /**
     * The value is clamped to 0..60 seconds.
     */
    suspend fun wechselzeit(sekunden: Int) = einfach("/setscroll?v=${sekunden.coerceIn(0, WECHSEL_MAX)}")

    suspend fun display(an: Boolean) = einfach("/display?on=${if (an) 1 else 0}")

    /**
     * This is the only simple setting that is sent as POST. The code is inserted into the query as
     * given.
     */
    suspend fun sprache(kuerzel: String) = einfach("/setlang?l=$kuerzel", post = true)

    /**
     * Success carries an empty text. On failure only the status code is shown and the response
     * body is ignored.
     */
    private suspend fun einfach(pfad: String, post: Boolean = false): Ergebnis {
        return try {
            val antwort = if (post) http.post("$basis$pfad", leseZeitMs = 5000)
                          else http.get("$basis$pfad", 5000)
            if (antwort.ok) Ergebnis.Gut("") else Ergebnis.Schlecht("HTTP ${antwort.code}")
        } catch (e: Exception) {
            Ergebnis.Schlecht(grund(e))
        }
    }

    /** Jeder Schreibvorgang endet mit Erfolg oder mit einem Grund, der auf den Schirm gehört. */
    sealed class Ergebnis {
        data class Gut(val text: String) : Ergebnis()
        data class Schlecht(val text: String) : Ergebnis()
        /**
         * gelungen is true only for Gut, and meldung returns the text of either case.
         */
        val gelungen get() = this is Gut
        val meldung get() = when (this) { is Gut -> text; is Schlecht -> text }
    }

    private fun grund(e: Exception): String {
        // Prefers the reason held by Http.Abbruch, then the exception message, and finally the
        // class name.
        return (e as? Http.Abbruch)?.grund ?: e.message ?: e.javaClass.simpleName
    }

    /** Liefert bei einem Fehler null; nur ein Abbruch der Coroutine wird weitergereicht. */
    private suspend fun <T> lies(block: suspend () -> T): T? =
        try { block() } catch (abbruch: CancellationException) {
            // CancellationException is itself an Exception, so this catch must stay above the
            // general one. Otherwise cancelling the coroutine would turn into a null result
            // instead of stopping the caller.
            throw abbruch // Abbruch darf nie geschluckt werden
        } catch (fehler: Exception) { null }

    companion object {
        //@formatter:off
        private val TOKEN_MUSTER = Regex("""var\s+CSRF\s*=\s*'([0-9a-fA-F]+)'""")
        /**
         * The limits of the clamps in helligkeit, ruhezeit and wechselzeit.
         */
        const val HELL_MIN = 10
        const val RUHE_MAX = 300
        const val WECHSEL_MAX = 60
        //@formatter:on
    }
}
