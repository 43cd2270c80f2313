package st.servicepoint.powerdot.find

/**
 * Dekodiert den Kopf eines AquaLink-Datagramms: Hersteller-ID [COMPANY_ID]
 * (little-endian), danach das Kennbyte [KENNUNG], Geräte-ID, Satztyp und
 * Fassung.
 */
object AquaLink {
    const val COMPANY_ID = 0xFFFF

    /** Kennbyte direkt nach der Hersteller-ID. */
    const val KENNUNG = 0x41

    /** UDP-Port für AquaLink-Datagramme. */
    const val UDP_PORT = 3141

    /** Satztyp eines Tank-Satzes. */
    const val SATZ_TANK = 0x01

    /**
     * Kopf eines AquaLink-Datagramms. [geraeteId] trennt die Geräte im WLAN,
     * [satztyp] ist z.B. [SATZ_TANK], [fassung] die Paketfassung (1..4).
     */
    data class Kopf(val geraeteId: Int, val satztyp: Int, val fassung: Int)

    /**
     * Liest den Kopf aus [roh]; null, wenn das Paket zu kurz ist, Hersteller-ID
     * oder Kennbyte nicht passen oder die Fassung außerhalb von 1..4 liegt.
     */
    fun liesRoh(roh: ByteArray): Kopf? {
        /**
         * The header only reads bytes 0 to 6, yet anything shorter than 28 bytes is rejected as a
         * whole.
         */
        if (roh.size < 28) return null
        /**
         * COMPANY_ID 0xFFFF in little-endian means both byte 0 and byte 1 must be 0xFF.
         */
        if (u8(roh, 0) != 0xFF || u8(roh, 1) != 0xFF) return null
        if (u8(roh, 2) != KENNUNG) return null
        val fassung = u8(roh, 6)
        if (fassung !in 1..4) return null
        // Geräte-ID liegt little-endian in Byte 3 und 4.
        return Kopf((u8(roh, 4) shl 8) or u8(roh, 3), u8(roh, 5), fassung)
    }

    /**
     * Masks to 0..255 so that a byte 0xFF compares as 255, not -1.
     */
    private fun u8(b: ByteArray, i: Int): Int = b[i].toInt() and 0xFF
}
