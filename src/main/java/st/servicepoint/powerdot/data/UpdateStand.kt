package st.servicepoint.powerdot.data

import org.json.JSONObject

/**
 * Antwort des Geräts auf /checkupdate: ob es selbst eine neuere Firmware sieht.
 *
 * @param ok die Prüfung lief durch; sonst steht der Grund in [fehler]
 * @param quelleName wo das Gerät nachgesehen hat
 * @param letzter der letzte gescheiterte Versuch des Geräts, falls es einen meldet
 */
data class UpdateStand(
    val ok: Boolean,
    val fehler: String?,
    val verfuegbar: Boolean,
    val quelleName: String,
    val installiert: String,
    val neueste: String,
    val letzter: String?,
) {
    companion object {
        /** Parst die Antwort; `null` bei kaputtem JSON. */
        fun ausJson(text: String): UpdateStand? = runCatching {
            val o = JSONObject(text)
            UpdateStand(
                ok = o.optBoolean("ok", false),
                fehler = o.optString("err").ifBlank { null },
                verfuegbar = o.optBoolean("avail", false),
                quelleName = o.optString("src"),
                installiert = o.optString("cur"),
                neueste = o.optString("latest"),
                letzter = o.optString("lastfail").ifBlank { null },
            )
        }.getOrNull()
    }
}
