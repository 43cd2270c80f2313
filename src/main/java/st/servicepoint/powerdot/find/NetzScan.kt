package st.servicepoint.powerdot.find

import android.content.Context
import android.net.ConnectivityManager
import java.net.Inet4Address
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.net.Http

/**
 * Findet Geräte im eigenen WLAN: jede Adresse im eigenen /24 wird der Reihe nach
 * nach "/live.json" gefragt, dazu die bekannten Hotspot-Adressen.
 *
 * Die Fragen laufen mit begrenzter Parallelität, jede mit kurzer Frist.
 */
class NetzScan(private val kontext: Context, private val http: Http) {

    /** Ein Fundstück: wo, und was es zurückgemeldet hat. */
    data class Fund(val host: String, val live: Live)

    /**
     * Sucht im eigenen /24 (und im bekannten AP-Bereich), meldet jeden Fund über [beiFund].
     * Liefert die Zahl der Funde. [beiFund] kommt aus Scan-Threads, nicht vom Hauptstrang.
     */
    suspend fun suche(beiFund: (Fund) -> Unit): Int = coroutineScope {
        val kandidaten = kandidaten()
        val tor = Semaphore(24) // so viele Fragen laufen gleichzeitig
        kandidaten.map { host ->
            async(Dispatchers.IO) {
                // Every candidate gets its coroutine at once, but only 24 get past this point. The
                // finally releases the permit even if frage or beiFund throws.
                tor.acquire()
                try {
                    val live = frage(host)
                    if (live != null) {
                        beiFund(Fund(host, live))
                        1
                    } else 0
                } finally {
                    tor.release()
                }
            }
        }.awaitAll().sum()
    }

    /** Fragt eine Adresse nach ihrem Herzschlag. Null — auch bei jedem Fehler: das heißt "kein Gerät". */
    suspend fun frage(host: String, knapp: Boolean = true): Live? = withContext(Dispatchers.IO) {
        try {
            val antwort = if (knapp) http.get("http://$host/live.json", ANTWORT_MS, ANTWORT_MS)
            else http.get("http://$host/live.json", 6000, 6000)
            if (antwort.ok) Live.ausJson(antwort.text) else null
        } catch (_: Exception) {
            null
        }
    }

    private fun kandidaten(): List<String> {
        val eigen = eigeneAdresse()
        // Without an active IPv4 address, only the hotspot range is scanned.
        if (eigen == null) return AP_ADRESSEN
        // Only the first three octets are used, so the /24 is scanned whatever the prefix length
        // is.
        val teile = eigen.first.split(".")
        if (teile.size != 4) return AP_ADRESSEN

        val netz = "${teile[0]}.${teile[1]}.${teile[2]}."
        val self = teile[3].toIntOrNull()
        val liste = ArrayList<String>(255)
        // Unser eigenes /24, von vorn nach hinten.
        for (i in 1..254) {
            // If the last octet does not parse, no address is skipped.
            if (self != null && i == self) continue
            liste.add(netz + i)
        }
        // Dazu die Hotspot-Adressen außerhalb des eigenen Netzes.
        for (a in AP_ADRESSEN) {
            if (!a.startsWith(netz)) liste.add(a)
        }
        return liste
    }

    /** Adresse und Präfixlänge des aktiven Netzes, oder null. */
    private fun eigeneAdresse(): Pair<String, Int>? = try {
        val cm = kontext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netz = cm.activeNetwork ?: return null
        val eigenschaften = cm.getLinkProperties(netz) ?: return null
        val adresse = eigenschaften.linkAddresses.firstOrNull {
            it.address is Inet4Address && !it.address.isLoopbackAddress
        } ?: return null
        adresse.address.hostAddress?.let { it to adresse.prefixLength }
    } catch (_: Throwable) {
        null
    }

    companion object {
        /** Frist für knappe Fragen in Millisekunden. */
        private const val ANTWORT_MS = 700

        /** Die Adresse des Geräte-Hotspots. */
        const val HOTSPOT = "192.168.4.1"

        /**
         * Mögliche Hotspot-Adressen, 192.168.4.1 bis 192.168.12.1. Die Einstellung
         * `powerdot.ap.netz` (Systemeigenschaft) ersetzt "192.168", etwa durch "127.0" für
         * Läufe ohne echtes WLAN.
         */
        val AP_ADRESSEN: List<String> =
            (4..12).map { "${System.getProperty("powerdot.ap.netz") ?: "192.168"}.$it.1" }
    }
}
