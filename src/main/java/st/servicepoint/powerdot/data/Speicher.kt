package st.servicepoint.powerdot.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Gespeicherte Geräte + App-Einstellungen (SharedPreferences). */
class Speicher(kontext: Context) {
    private val prefs = kontext.getSharedPreferences("pd_app", Context.MODE_PRIVATE)

    var appSperre: Boolean
        get() = prefs.getBoolean(SPERRE, false)
        set(v) = prefs.edit().putBoolean(SPERRE, v).apply()

    /** Vorab-Fassungen anbieten? Standard an. */
    var vorabFassungen: Boolean
        get() = prefs.getBoolean(VORAB, true)
        set(v) = prefs.edit().putBoolean(VORAB, v).apply()

    fun lade(): List<Dot> {
        val roh = prefs.getString(GERAETE, null) ?: return emptyList()
        val liste = ausJson(roh)
        // Ungültige Einträge beim Laden aussortieren und die bereinigte Liste speichern.
        if (liste.size != anzahlGespeichert(roh)) sichere(liste)
        return liste
    }

    private fun anzahlGespeichert(roh: String): Int =
        runCatching { JSONArray(roh).length() }.getOrDefault(0)

    fun sichere(liste: List<Dot>) {
        val arr = JSONArray()
        // Only entries marked gespeichert are written; everything else is lost on the next load.
        liste.filter { it.gespeichert }.forEach { d ->
            arr.put(JSONObject().apply {
                put("id", d.id); put("name", d.name); put("modell", d.modell)
                // A null host or fw is stored as "". On load an empty fw becomes null again, but
                // an empty host drops the whole entry.
                put("host", d.host ?: ""); put("fw", d.fw ?: ""); put("schutz", d.geschuetzt)
            })
        }
        prefs.edit().putString(GERAETE, arr.toString()).apply()
    }

    /** Gewählte Werte-Namen eines Geräts. */
    fun werte(dotId: String): List<String> =
        prefs.getString(WERTE + dotId, null)?.let {
            // A corrupt stored value is treated like no selection.
            runCatching { JSONArray(it).let { a -> List(a.length()) { i -> a.getString(i) } } }.getOrNull()
        } ?: emptyList()

    fun setzeWerte(dotId: String, namen: List<String>) {
        prefs.edit().apply {
            // An empty selection deletes the key, so werte returns an empty list and sichtbar
            // falls back to the first three visible values.
            if (namen.isEmpty()) remove(WERTE + dotId) else putString(WERTE + dotId, JSONArray(namen).toString())
        }.apply()
    }

    companion object {
        private const val GERAETE = "geraete"
        private const val SPERRE = "app_sperre"
        private const val VORAB = "vorab"
        private const val WERTE = "werte_"

        /** Höchstens so viele sichtbare Werte pro Gerät. */
        const val HOECHSTENS = 9
        /** Vorgabe-Filter bei leerer Wahl: die ersten drei normalen Werte. */
        const val VORGABE = 3

        /** Sichtbare Werte: gewählte (max. `hoechstens`) aus `alle` in Auswahl-Reihenfolge;
         *  leere Auswahl → die ersten drei normalen (nicht versteckten) Werte. */
        fun sichtbar(alle: List<LiveWert>, gewaehlt: List<String>, hoechstens: Int = HOECHSTENS): List<LiveWert> =
            if (gewaehlt.isEmpty()) alle.filter { !it.versteckt }.take(VORGABE)
            else gewaehlt.mapNotNull { n -> alle.firstOrNull { it.name == n } }.take(hoechstens)

        /** Geräte-Liste-JSON tolerant parsen: nur Objekte mit nicht leerem "host" zählen;
         *  ein einzelner kaputter Eintrag kostet nur sich selbst, kaputtes JSON ergibt eine leere Liste. */
        fun ausJson(roh: String): List<Dot> = runCatching {
            val arr = JSONArray(roh)
            (0 until arr.length()).mapNotNull { i ->
                val o = arr.optJSONObject(i) ?: return@mapNotNull null
                // Entries without a usable host are skipped; the missing id, name and modell
                // fields default to "".
                val host = o.optString("host").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Dot(o.optString("id"), o.optString("name"), o.optString("modell"), host,
                    o.optString("fw").takeIf { it.isNotBlank() }, gespeichert = true,
                    geschuetzt = o.optBoolean("schutz", false))
            }
        }.getOrDefault(emptyList())
    }
}
