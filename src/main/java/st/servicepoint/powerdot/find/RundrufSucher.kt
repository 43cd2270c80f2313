package st.servicepoint.powerdot.find

import android.content.Context
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread

/**
 * Hört auf die AquaLink-Datagramme, mit denen sich Geräte im WLAN auf
 * UDP-Port [AquaLink.UDP_PORT] melden. Der Absender ist der Host.
 */
class RundrufSucher(@Suppress("UNUSED_PARAMETER") kontext: Context) {
    data class Fund(val host: String)

    private var sockel: DatagramSocket? = null

    /** Startet das Lauschen; ruft beiFund je gültigem Datagramm, aus dem Lausch-Thread. */
    fun starte(beiFund: (Fund) -> Unit) {
        if (sockel != null) return
        val s = runCatching {
            DatagramSocket(null).apply {
                reuseAddress = true
                broadcast = true
                bind(InetSocketAddress(AquaLink.UDP_PORT))
            }
        }.getOrNull() ?: return
        sockel = s
        thread(isDaemon = true, name = "rundruf") {
            val puffer = ByteArray(1500)
            // Endet, sobald stoppe den Sockel schließt.
            while (!s.isClosed) {
                val paket = DatagramPacket(puffer, puffer.size)
                if (runCatching { s.receive(paket) }.isFailure) break
                // Fremde oder kaputte Datagramme fallen hier heraus.
                if (AquaLink.liesRoh(paket.data.copyOf(paket.length)) == null) continue
                paket.address?.hostAddress?.let { beiFund(Fund(it)) }
            }
        }
    }

    /** Schließt den Sockel und gibt den Port frei. */
    fun stoppe() {
        sockel?.close()
        sockel = null
    }
}
