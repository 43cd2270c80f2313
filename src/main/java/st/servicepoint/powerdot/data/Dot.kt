package st.servicepoint.powerdot.data

/**
 * Ein Gerät – die gesammelte Ansicht.
 *
 * @param id stabile ID, ohne eigene ID "host:<host>" (siehe [ersatzId])
 * @param gespeichert dauerhaft gespeichert, nicht nur gerade sichtbar
 * @param quellen über welche Wege das Gerät gerade erreichbar ist
 * @param zuletztWlanMs Zeitpunkt des letzten WLAN-Fundes (0 = nie). Daraus
 *   folgt [imWlan].
 * @param laufzeitS wie lange das Gerät läuft, in Sekunden (`0` = unbekannt)
 * @param geschuetzt `false` = offen, `true` = geschützt.
 * @param akku Akkustand in Prozent, wenn das Gerät einen meldet
 */
data class Dot(
    val id: String,
    val name: String = "",
    val modell: String = "",
    val host: String? = null,
    val fw: String? = null,
    val gespeichert: Boolean = false,
    val quellen: Set<Quelle> = emptySet(),
    val zuletztWlanMs: Long = 0L,
    val laufzeitS: Long = 0L,
    val geschuetzt: Boolean = false,
    val akku: Int? = null,
) {
    val produkt: Produkt get() = Produkt.ausModell(modell)
    /**
     * Falls back from name to modell, then host, then id, and a blank value counts as missing.
     */
    val anzeigeName: String get() = name.ifBlank { modell.ifBlank { host ?: id } }
    /**
     * Null without a host, so no URL can be built for a device known only by id.
     */
    val basis: String? get() = host?.let { "http://$it" }

    /**
     * Ob das Gerät aktuell im WLAN sichtbar ist: Host bekannt und letzter Fund
     * jünger als [WLAN_FRISCH_MS]. Mit `jetzt` als Parameter bleibt die Grenze
     * zeitfrei prüfbar.
     *
     * Example: a last find at 100_000 counts as in the WLAN at jetzt 129_999 but not at 130_000.
     * With zuletztWlanMs 0 the result is false at any realistic time.
     */
    fun imWlan(jetzt: Long = System.currentTimeMillis()): Boolean =
        host != null && jetzt - zuletztWlanMs < WLAN_FRISCH_MS

    /** Das Gerät, solange es im WLAN ist; sonst null. */
    fun lebt(jetzt: Long = System.currentTimeMillis()): Dot? = takeIf { it.imWlan(jetzt) }

    companion object {
        /** Ersatz-ID für ein Gerät, das nur über seinen Host bekannt ist. */
        fun ersatzId(host: String) = ERSATZ_PRAEFIX + host
        /**
         * The prefix that ersatzId writes.
         */
        const val ERSATZ_PRAEFIX = "host:"

        /** Fenster, in dem ein Gerät nach seinem letzten Fund als "im WLAN" gilt. */
        const val WLAN_FRISCH_MS = 30_000L
    }
}
