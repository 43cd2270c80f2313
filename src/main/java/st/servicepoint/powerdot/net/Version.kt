/*
 * Parses version strings into numeric major, minor and patch parts plus a trailing text suffix,
 * and compares two versions. vergleiche runs both strings through zerlege, decides "newer" only
 * from the three numbers, and flags separately when those numbers match but the suffixes differ.
 */
package st.servicepoint.powerdot.net

object Version {
    // Erlaubt: "1.5.0", "v1.5.0", optional mit Suffix hinter dem Patch (z. B. "1.5.0-rc1").
    fun zerlege(roh: String): Teile {
        val t = roh.trim()
        // Only a single leading v or V is removed.
        val s = if (t.startsWith("v") || t.startsWith("V")) t.substring(1) else t
        val raster = s.split(".")
        val rest = raster.getOrNull(2).orEmpty()
        val ziffern = rest.takeWhile { it.isDigit() }
        // Example: "1.5.0-rc1.2" splits to rest "0-rc1" and digits "0", so the suffix is "-rc1"
        // plus ".2", giving "-rc1.2".
        val suffix = rest.substring(ziffern.length) +
            if (raster.size > 3) "." + raster.drop(3).joinToString(".") else ""
        return Teile(
            major = raster.getOrNull(0).zahl(),
            minor = raster.getOrNull(1).zahl(),
            patch = raster.getOrNull(2).zahl(),
            suffix = suffix
        )
    }

    /**
     * Only leading digits count. A missing or non-numeric part, or digits too large for Int,
     * become 0.
     */
    private fun String?.zahl(): Int =
        this?.takeWhile { it.isDigit() }?.toIntOrNull() ?: 0

    data class Teile(
        val major: Int,
        val minor: Int,
        val patch: Int,
        val suffix: String
    )

    data class Vergleich(
        val neuer: Boolean,
        // Gleiches Raster, anderer Suffix.
        val nurSuffix: Boolean
    )

    fun vergleiche(tag: String, installiert: String): Vergleich {
        val a = zerlege(tag)
        val b = zerlege(installiert)
        /**
         * The suffix never makes a version newer. For "1.5.0-rc1" against "1.5.0", neuer is false
         * and nurSuffix is true.
         */
        val neuer = when {
            a.major != b.major -> a.major > b.major
            a.minor != b.minor -> a.minor > b.minor
            a.patch != b.patch -> a.patch > b.patch
            else -> false
        }
        val sameVersion = a.major == b.major && a.minor == b.minor &&
            a.patch == b.patch
        return Vergleich(
            neuer = neuer,
            nurSuffix = sameVersion && a.suffix != b.suffix
        )
    }
}
