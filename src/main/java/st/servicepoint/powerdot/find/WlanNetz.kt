package st.servicepoint.powerdot.find

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import st.servicepoint.powerdot.net.Http
import java.net.InetAddress
import java.net.URL
import java.net.URLConnection

/**
 * Verbindungen zu Adressen im WLAN laufen über das WLAN, auch wenn Android
 * gerade die Mobilverbindung vorzieht (etwa im eigenen Netz eines Dots ohne
 * Internet). Für alle anderen Adressen null: dann gilt die Standardverbindung.
 */
class WlanNetz(private val kontext: Context) : Http.Netzwahl {
    override fun oeffne(url: URL): URLConnection? {
        // Nur Ziffernadressen, damit hier keine Namensauflösung läuft.
        if (!url.host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return null
        val adresse = InetAddress.getByName(url.host)
        if (!adresse.isSiteLocalAddress && !adresse.isLinkLocalAddress) return null
        val cm = kontext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return null
        @Suppress("DEPRECATION")
        val wlan = cm.allNetworks.firstOrNull {
            cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        } ?: return null
        return wlan.openConnection(url)
    }
}
