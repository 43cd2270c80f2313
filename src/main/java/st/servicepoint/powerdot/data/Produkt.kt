package st.servicepoint.powerdot.data

/**
 * Ein PowerDot-Gerät. Produkt-Erkennung aus mdl. Pro Produkt stehen OTA-Ziel
 * und Chip-Variante fest.
 */
enum class Produkt(
    val modellName: String?,
    val otaId: String?,
    val otaRepo: String?,
    val otaAsset: String?,
    val chip: Chip,
) {
    /** 146-Standard. */
    P146("PowerDot", otaId = "146", otaRepo = "beispiel/PowerDot-fw", "PowerDot_146.ino.bin", Chip.S3),
    /** PowerDot Air — eigener Firmware-Strang mit eigenem Repo. */
    AIR("PowerDot Air", otaId = "air", otaRepo = "beispiel/PowerDot-Air-fw", "PowerDot_Air.ino.bin", Chip.S3),
    /** AquaDot (ESP32-S3), ohne OTA-ID. */
    AQUA("AquaDot", otaId = null, otaRepo = null, "AquaDot.ino.bin", Chip.S3),
    /** PowerDot View 700 (ESP32-P4). */
    VIEW700("PowerDot View 700", otaId = "vd700", otaRepo = null, "PD700.ino.bin", Chip.P4),
    /** Unbekannt (Hand-IP, altes/fremdes Gerät). */
    UNBEKANNT("PowerDot-Gerät", otaId = null, otaRepo = null, otaAsset = null, chip = Chip.EGAL);

    /** Online-Update möglich, wenn OTA-ID oder Repo bekannt ist. */
    val hatOnlineUpdate: Boolean get() = otaId != null || otaRepo != null

    companion object {
        fun ausModell(mdl: String?): Produkt {
            // Null or blank input gives UNBEKANNT. Lowercasing makes all matches case-insensitive.
            val m = mdl?.trim().orEmpty()
            if (m.isEmpty()) return UNBEKANNT
            val modell = m.lowercase()
            return when {
                "700" in modell || "viewdot" in modell -> VIEW700
                // Must come before the plain "powerdot" prefix, which would also match Air models.
                modell.startsWith("powerdot air") -> AIR
                modell.startsWith("aquadot") -> AQUA
                modell.startsWith("powerdot") -> P146
                else -> UNBEKANNT
            }
        }
    }
}
