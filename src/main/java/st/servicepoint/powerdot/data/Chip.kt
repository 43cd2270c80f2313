package st.servicepoint.powerdot.data

/**
 * ESP-Familie eines Geräts.
 *
 * @param id Kennzahl des Chips
 */
enum class Chip(val id: Int, val anzeige: String) {
    S3(9, "ESP32-S3"),
    P4(18, "ESP32-P4"),

    /** Kein bestimmter Chip. */
    EGAL(-1, "");

    /**
     * EGAL is excluded, so id -1 maps to null like any unknown id.
     */
    companion object {
        /** Der zu einer ID gehörende Chip, sonst `null`; [EGAL] wird nie geliefert. */
        fun ausId(id: Int): Chip? = entries.firstOrNull { it.id == id && it != EGAL }
    }
}
