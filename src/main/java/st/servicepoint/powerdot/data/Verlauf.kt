package st.servicepoint.powerdot.data

import org.json.JSONArray

/** Verlauf aus /histdata: je Messwert eine Reihe; `null` steht für eine Lücke. */
data class Verlauf(val reihen: List<List<Double?>>) {
    companion object {
        /**
         * /histdata liefert die Messpunkte der Zeit nach, jeder ein Feld mit einem Wert je
         * Messwert. Gelesen werden die ersten [metriken] Werte; `null` bei kaputtem JSON.
         */
        fun ausJson(text: String, metriken: Int): Verlauf? = runCatching {
            val punkte = JSONArray(text)
            Verlauf(List(metriken) { m ->
                List(punkte.length()) { i ->
                    val punkt = punkte.optJSONArray(i)
                    if (punkt == null || punkt.isNull(m)) null else punkt.optDouble(m).takeUnless { it.isNaN() }
                }
            })
        }.getOrNull()
    }
}
