/*
 * Gathers a device's live data, settings, diagnosis and sync content, then turns it into either a
 * JSON backup file or a plain-text diagnosis report. sammle fills Rohdaten, and both sicherung and
 * diagnose only read from it. syncAusSicherung reads the sync block back out of a backup. File
 * names for both outputs are built from dateiTeil and zeitstempel. The object holds no state, and
 * the only shared value is the SYNC_FELD key.
 */
package st.servicepoint.powerdot.net

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.data.LiveWert

/**
 * Hilfen fuer Sicherung und Diagnose eines Geraets.
 */
object Bericht {

    /**
     * sicherung writes the sync content under this key and syncAusSicherung reads it back under
     * it, so both must keep the same name.
     */
    const val SYNC_FELD = "sync"

    /** Alles, was live vom Geraet geholt wird, um es zu sichern. */
    data class Rohdaten(
        val live: Live? = null,
        val einstellungen: JSONObject? = null,
        val pdinfo: JSONObject? = null,
        /** Synchronisations-Inhalt des Geraets. */
        val sync: String? = null,
        /** Stand von Home Assistant. */
        val haStand: JSONObject? = null,
        /** Stand des Loxone Miniservers. */
        val loxStand: JSONObject? = null,
    )

    /**
     * Holt alles, was gesichert werden soll; die Anfragen laufen gleichzeitig.
     */
    suspend fun sammle(client: DotClient): Rohdaten = coroutineScope {
        /**
         * All six requests start before the first await, so they run at the same time. If one
         * throws, coroutineScope cancels the others and sammle fails as a whole.
         */
        val live = async { client.live() }
        val einst = async { client.einstellungen() }
        val pdinfo = async { client.pdinfo() }
        val sync = async { client.syncHolen(true) }
        val haStand = async { client.haStand() }
        val loxStand = async { client.loxStand() }
        /**
         * Awaiting in field order does not slow anything down, because the total wait is set by
         * the slowest request.
         */
        Rohdaten(
            live = live.await(),
            einstellungen = einst.await(),
            pdinfo = pdinfo.await(),
            sync = sync.await(),
            haStand = haStand.await(),
            loxStand = loxStand.await(),
        )
    }

    /**
     * Baut die Sicherungsdatei.
     */
    fun sicherung(dot: Dot, daten: Rohdaten, zeitstempel: String): String {
        // A missing firmware or address becomes an empty string and missing settings become an
        // empty object, so these keys are always present in the file.
        val o = JSONObject().apply {
            put("geraet", dot.anzeigeName)
            put("kennung", dot.id)
            put("modell", dot.modell)
            put("firmware", dot.fw ?: "")
            put("adresse", dot.host ?: "")
            put("gesichert", zeitstempel)
            put("einstellungen", daten.einstellungen ?: JSONObject())
            // Without sync content the key is left out entirely, and syncAusSicherung then returns
            // null.
            daten.sync?.let { put(SYNC_FELD, it) }
        }
        // The indent of 2 makes the backup readable by hand.
        return o.toString(2)
    }

    /**
     * Liest den Synchronisations-Inhalt aus einer Sicherungsdatei, falls der
     * Block enthalten ist. Eine Datei ohne Block bleibt lesbar.
     */
    fun syncAusSicherung(json: String): String? = runCatching {
        // optString gives an empty string for a missing key, which takeIf turns into null. Text
        // that is not valid JSON throws in the constructor, and runCatching turns that into null
        // as well.
        JSONObject(json).optString(SYNC_FELD).takeIf { it.isNotBlank() }
    }.getOrNull()

    /** Dateiname fuer die Sicherung. */
    fun sicherungName(dot: Dot, zeitstempel: String): String =
        "PowerDot-Sicherung-${dateiTeil(dot.anzeigeName)}-$zeitstempel.json"

    /**
     * Baut den Diagnosebericht. Die Geraeteantworten werden geschluesselt
     * wiedergegeben, nicht als Rohtext.
     */
    fun diagnose(dot: Dot, daten: Rohdaten, appFassung: String, zeitstempel: String): String {
        val s = StringBuilder()
        s.append("PowerDot-Diagnosebericht\n")
        s.append("========================\n\n")
        zeile(s, "Erstellt", zeitstempel)
        zeile(s, "App", appFassung)
        s.appendLine()

        s.appendLine("Gerät")
        s.appendLine("-----")
        zeile(s, "Name", dot.anzeigeName)
        zeile(s, "Kennung", dot.id)
        // A blank model is passed on as null, so zeile prints "--" instead of an empty field.
        zeile(s, "Modell", dot.modell.ifBlank { null })
        zeile(s, "Firmware", dot.fw)
        zeile(s, "Adresse", dot.host)
        // With no sources the joined text is blank and shows as "--".
        zeile(s, "Gefunden über", dot.quellen.joinToString(", ").ifBlank { null })
        zeile(s, "Erreichbar", if (dot.imWlan()) "ja" else "nein")
        zeile(s, "Zugang hinterlegt", if (dot.geschuetzt) "ja" else "nein")
        s.appendLine()

        s.appendLine("Messwerte (/live.json)")
        s.appendLine("----------------------")
        // The block inside let ends with a loop, so let returns Unit and never null. The elvis
        // branch therefore runs only when live is null.
        daten.live?.let { live ->
            zeile(s, "Läuft seit", laufzeit(live.laufzeitS))
            for (wert in live.werte) {
                // Hidden values are still listed, only marked.
                val name = wert.name + if (wert.versteckt) " (ausgeblendet)" else ""
                zeile(s, name, wert.formatiert())
            }
        } ?: s.appendLine("nicht erreichbar")
        s.appendLine()

        s.appendLine("Smart Home")
        s.appendLine("----------")
        // Nur der Stand, nie die uebrigen Felder der Antwort.
        zeile(s, "Home Assistant", daten.haStand?.optString("stat")?.takeIf { it.isNotBlank() })
        // Loxone follows the same rule as Home Assistant: a missing or blank stat shows "--".
        zeile(s, "Loxone", daten.loxStand?.optString("stat")?.takeIf { it.isNotBlank() })
        s.appendLine()

        s.appendLine("Einstellungen (/settingsdata)")
        s.appendLine("-----------------------------")
        s.append(schluesselWeise(daten.einstellungen))
        s.appendLine()

        s.appendLine("Diagnose des Geräts (/pdinfo)")
        s.appendLine("-----------------------------")
        // A missing pdinfo gets its own note, not the "nicht erreichbar" that schluesselWeise
        // would print.
        s.append(daten.pdinfo?.let { schluesselWeise(it) } ?: "nicht vorhanden (nur PowerDot 146 liefert das)\n")
        return s.toString()
    }

    /** Dateiname fuer den zu teilenden Diagnosetext. */
    fun diagnoseName(dot: Dot, zeitstempel: String): String =
        "PowerDot-Diagnose-${dateiTeil(dot.anzeigeName)}-$zeitstempel.txt"

    private fun zeile(s: StringBuilder, name: String, wert: Any?) {
        // Names are padded to 22 characters so values line up. Longer names are not cut, so their
        // values move further right.
        s.append(name.padEnd(22)).append(wert ?: "--").append('\n')
    }

    /**
     * Eine Geraeteantwort nach Schluesseln sortiert, jeden Schluessel zusammen mit
     * seinem Wert. Verschachtelte Objekte werden eingerueckt wiedergegeben.
     */
    private fun schluesselWeise(o: JSONObject?): String {
        if (o == null) return "nicht erreichbar\n"
        // Sorting makes the report order the same no matter how the JSONObject iterates its keys.
        val schluessel = o.keys().asSequence().sorted().toList()
        if (schluessel.isEmpty()) return "leer\n"
        val s = StringBuilder()
        for (k in schluessel) {
            // Nested objects and arrays appear as JSON indented by four more spaces under their
            // key. Any other value goes on one padded line.
            when (val v = o.opt(k)) {
                is JSONObject -> {
                    s.append(k).append(":\n")
                    s.append(v.toString(2).prependIndent("    ")).append('\n')
                }
                is JSONArray -> {
                    s.append(k).append(":\n")
                    s.append(v.toString(2).prependIndent("    ")).append('\n')
                }
                else -> s.append(k.padEnd(22)).append(v).append('\n')
            }
        }
        return s.toString()
    }

    /** Laufzeit kurz und gut lesbar statt 305650 Sekunden. */
    private fun laufzeit(sekunden: Long): String {
        // Zero or a negative count shows "--".
        if (sekunden <= 0) return "--"
        // Example: 305650 gives 3 days, then 46450 s left, which is 12 hours. Minutes are 3250 /
        // 60 = 54, but they are dropped once there are days.
        val tage = sekunden / 86400
        val stunden = (sekunden % 86400) / 3600
        val minuten = (sekunden % 3600) / 60
        return when {
            // With days present only days and hours are shown; with hours present, hours and
            // minutes.
            tage > 0 -> "$tage T $stunden Std"
            stunden > 0 -> "$stunden Std $minuten Min"
            else -> "$minuten Min"
        }
    }

    /** Macht aus einem Anzeigenamen etwas, das als Dateiname taugt. */
    fun dateiTeil(name: String): String =
        name.trim().map { if (it.isLetterOrDigit() || it == '-' || it == '_') it else '-' }
            .joinToString("").trim('-').replace(Regex("-{2,}"), "-").ifBlank { "Geraet" }.take(40)

    /** Zeitstempel fuer Dateinamen, ohne Doppelpunkt. */
    fun zeitstempel(millis: Long): String =
        SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.ROOT).format(Date(millis))
}
