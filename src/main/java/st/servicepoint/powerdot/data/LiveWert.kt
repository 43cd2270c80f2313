package st.servicepoint.powerdot.data

/** Ein live gemessener Wert: Name (z. B. "Leistung"), Einheit, Anzeigefarbe. wert = null = (noch) keine Daten. */
data class LiveWert(val name: String, val einheit: String, val farbe: Long, val wert: Double?, val versteckt: Boolean = false) {
    /**
     * A missing value shows as "--", never with the unit attached.
     */
    fun formatiert(): String = wert?.let {
        val zahl = zahl(it)
        if (einheit.isNotBlank()) "$zahl $einheit" else zahl
    } ?: "--"

    companion object {
        /** Unter 10 höchstens 2 Nachkommastellen (1,23); ab 1.000 ohne Nachkomma mit Tausenderpunkt (11.124);
         *  dazwischen 1 Nachkomma (13,7) bzw. ab 100 ganze Zahl (237). */
        fun zahl(v: Double): String = when {
            kotlin.math.abs(v) >= 1000 -> gruppiert(v, 0)
            kotlin.math.abs(v) >= 100 -> "%.0f".format(java.util.Locale.ROOT, v)
            // Rounds before formatting, so 13.74 becomes 13.7 and shows as "13,7". The abs test
            // puts -12.34 in this band too, giving "-12,3".
            kotlin.math.abs(v) >= 10 -> gruppiert(Math.round(v * 10) / 10.0, 1)
            else -> gruppiert(Math.round(v * 100) / 100.0, 2)
        }

        /**
         * German grouping and decimal comma; trailing zeros are dropped, so 2.50 shows as "2,5".
         */
        private fun gruppiert(v: Double, stellen: Int): String {
            val fmt = java.text.NumberFormat.getNumberInstance(java.util.Locale.GERMANY)
            fmt.maximumFractionDigits = stellen
            fmt.minimumFractionDigits = 0
            return fmt.format(v)
        }
    }
}
