/*
 * Parses a device's JSON status into a Live and turns hex colour text into opaque ARGB longs.
 * ausJson reads the top-level keys and walks the "m" array, building one LiveWert for each object
 * element and passing its colour through farbe. Any exception thrown while parsing makes the whole
 * result null rather than a partial Live.
 */
package st.servicepoint.powerdot.data

import org.json.JSONObject

/**
 * Live-Werte eines einzelnen Geräts.
 */
data class Live(
    val name: String,
    val id: String,
    val fw: String,
    val modell: String,
    val laufzeitS: Long,
    val werte: List<LiveWert>,
    /** Hotspot-Zustand. `eigenesNetzAn` = per Einstellung gewählt, `eigenesNetzLaeuft`
     *  = tatsächlich offen. */
    val eigenesNetzAn: Boolean = false,
    val eigenesNetzLaeuft: Boolean = false,
) {
    /** Alle Werte ohne die versteckten. */
    val sichtbareWerte: List<LiveWert> get() = werte.filter { !it.versteckt }

    companion object {
        /** Parst das Live-JSON; `null` bei Fehler. */
        fun ausJson(text: String): Live? = try {
            val o = JSONObject(text)
            val feld = o.optJSONArray("m")
            // A missing "m" array gives an empty list rather than null.
            val liste = ArrayList<LiveWert>(feld?.length() ?: 0)
            var i = 0
            while (feld != null && i < feld.length()) {
                val m = feld.optJSONObject(i)
                // Elements that are not objects are skipped, so the list can be shorter than the
                // array.
                if (m != null) {
                    // "v" null oder NaN → ohne Wert.
                    val wert = if (m.isNull("v")) null else m.optDouble("v").takeUnless { it.isNaN() }
                    liste.add(
                        LiveWert(
                            name = m.optString("n", ""),
                            einheit = m.optString("u", ""),
                            farbe = farbe(m.optString("c", "")),
                            wert = wert,
                            versteckt = m.optInt("h", 0) == 1,
                        )
                    )
                }
                i++
            }
            Live(
                name = o.optString("name", ""),
                id = o.optString("id", ""),
                fw = o.optString("fw", ""),
                modell = o.optString("mdl", ""),
                laufzeitS = o.optLong("up", 0),
                werte = liste,
                eigenesNetzAn = o.optInt("apn", 0) == 1,
                eigenesNetzLaeuft = o.optInt("apl", 0) == 1,
            )
        } catch (e: Exception) {
            null
        }

        /** "#RRGGBB" oder ein Blau als Ausfall. Undurchsichtig gesetzt. */
        fun farbe(hex: String): Long {
            // Surrounding spaces and one leading # are removed; text that is not hex gives null
            // and so the fallback colour.
            val rgb = hex.trim().removePrefix("#").toLongOrNull(16)
            // Only the low 24 bits are kept and alpha FF is ORed in, so "#123456" becomes
            // 0xFF123456.
            return if (rgb != null) 0xFF000000L or (rgb and 0xFFFFFFL) else 0xFF3BA7E6L
        }
    }
}
