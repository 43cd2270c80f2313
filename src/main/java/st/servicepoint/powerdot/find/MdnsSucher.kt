/*
 * Discovers devices on the local network over mDNS through Android's NsdManager and reports each
 * resolved service to a callback. starte takes a multicast lock, registers a discovery listener
 * and starts discovery. Each matching service found is queued, and naechste resolves the queued
 * entries one at a time. After every resolve, whether it succeeds, fails or throws, the busy flag
 * is cleared and the next entry is taken. stoppe ends discovery, empties the queue, resets the
 * busy flag and releases the multicast lock.
 */
package st.servicepoint.powerdot.find

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.util.ArrayDeque

/**
 * Findet Geräte im WLAN per mDNS über die NsdManager-API, sobald diese den
 * Dienstetyp [DIENST] anbieten.
 */
class MdnsSucher(private val kontext: Context) {
    data class Fund(
        val host: String,
        val port: Int,
        /** TXT-Feld `name`. */
        val name: String,
        /** TXT-Feld `id`, Geräte-Kennung. */
        val id: String,
        /** TXT-Feld `mdl`, das Gerätemodell. */
        val modell: String = "",
    )

    companion object {
        const val DIENST = "_powerdot._tcp"
    }

    private val nsd: NsdManager by lazy {
        kontext.applicationContext.getSystemService(Context.NSD_SERVICE) as NsdManager
    }
    private var multicast: WifiManager.MulticastLock? = null
    private var lauscher: NsdManager.DiscoveryListener? = null

    // Gefundene Dienste werden der Reihe nach aufgelöst, immer nur einer zugleich.
    private val schloss = Any()
    private val warteschlange = ArrayDeque<NsdServiceInfo>()
    private var loestGerade = false

    /** Startet die Suche; ruft beiFund je aufgelöstem Fund. */
    fun starte(beiFund: (Fund) -> Unit) {
        // A second call while a listener is registered is ignored.
        if (lauscher != null) return
        nimmMulticast()
        val l = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(dienst: String) {}
            override fun onDiscoveryStopped(dienst: String) {}
            // If discovery fails to start, stoppe clears the listener, the queue and the multicast
            // lock.
            override fun onStartDiscoveryFailed(dienst: String, fehler: Int) = stoppe()
            override fun onStopDiscoveryFailed(dienst: String, fehler: Int) {}
            override fun onServiceLost(info: NsdServiceInfo) {}
            override fun onServiceFound(info: NsdServiceInfo) {
                // Nur Dienste vom Typ `powerdot` annehmen.
                if (!info.serviceType.contains("powerdot", true)) return
                // The entry is queued first; if a resolve is already running, naechste returns at
                // once and fertig picks the entry up later.
                synchronized(schloss) { warteschlange.add(info) }
                naechste(beiFund)
            }
        }
        lauscher = l
        // If discoverServices throws, the listener is cleared so a later starte call is not
        // blocked by the guard at the top.
        runCatching { nsd.discoverServices(DIENST, NsdManager.PROTOCOL_DNS_SD, l) }
            .onFailure { lauscher = null }
    }

    fun stoppe() {
        lauscher?.let { runCatching { nsd.stopServiceDiscovery(it) } }
        lauscher = null
        // The queue and the busy flag are reset together under the lock so naechste never sees one
        // without the other.
        synchronized(schloss) { warteschlange.clear(); loestGerade = false }
        macheFrei()
    }

    private fun naechste(beiFund: (Fund) -> Unit) {
        val info: NsdServiceInfo
        synchronized(schloss) {
            // The flag is checked and claimed in the same synchronized block, so only one caller
            // can start a resolve.
            if (loestGerade) return
            info = warteschlange.poll() ?: return
            loestGerade = true
        }
        // All three outcomes of a resolve end here; the flag is freed before recursing so the
        // recursive call can poll the next entry.
        fun fertig() {
            synchronized(schloss) { loestGerade = false }
            naechste(beiFund)
        }
        val resolve = object : NsdManager.ResolveListener {
            override fun onResolveFailed(info: NsdServiceInfo, fehler: Int) = fertig()
            override fun onServiceResolved(info: NsdServiceInfo) {
                val host = info.host?.hostAddress
                if (!host.isNullOrBlank()) {
                    // A port of 0 or below falls back to 80. Services without a host are dropped
                    // but still advance the queue.
                    beiFund(Fund(host, info.port.takeIf { it > 0 } ?: 80, txt(info, "name"), txt(info, "id"), txt(info, "mdl")))
                }
                fertig()
            }
        }
        // Scheitert der Aufruf, gleich mit dem nächsten Eintrag weitermachen.
        runCatching { nsd.resolveService(info, resolve) }.onFailure { fertig() }
    }

    /** Liest ein Textfeld eines aufgelösten Dienstes (z.B. "mdl"). */
    fun txt(info: NsdServiceInfo, schluessel: String): String {
        // If the attributes map or the key is missing, the result is an empty string.
        val roh = info.attributes?.get(schluessel) ?: return ""
        return String(roh, Charsets.UTF_8)
    }

    // Multicast-Sperre, damit das WLAN mDNS-Pakete an die App durchlässt.
    private fun nimmMulticast() {
        if (multicast != null) return
        runCatching {
            val wifi = kontext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            multicast = wifi.createMulticastLock("powerdot-mdns").apply {
                // With reference counting, each acquire needs its own release; the null check
                // above limits this to one acquire per lock object.
                setReferenceCounted(true)
                acquire()
            }
        }
    }

    private fun macheFrei() {
        // The lock is released only while it is held, which avoids the exception an under-locked
        // release would raise.
        runCatching { multicast?.takeIf { it.isHeld }?.release() }
        multicast = null
    }
}
