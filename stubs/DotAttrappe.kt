/*
 * Stand-in (Attrappe) for a PowerDot device: the real device can't be had here, so this small
 * server plays one for the app's own code. Not part of the app; it serves, on the loopback
 * address and port given to it, the device's HTTP interface that net/DotClient.kt and
 * ui/WebAnsicht.kt call, with state it keeps itself, and announces itself once a second with an
 * AquaLink datagram (find/AquaLink.kt) to UDP port 3141 on loopback.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlin.math.sin
import org.json.JSONArray
import org.json.JSONObject

class DotAttrappe(
    val ip: String,
    val port: Int = 80,
    var name: String = "Dot $ip",
    val id: String = "pd-" + ip.replace('.', '-'),
    var modell: String = "PowerDot 146",
    var fw: String = "1.4.0",
    /** Verlangt das Gerät eine Anmeldung: "digest" (qop=auth) oder "basic"; null = offen. */
    var anmeldung: String? = null,
    var benutzer: String = "powerdot",
    var passwort: String = "",
) {
    private val zufall = SecureRandom()
    private var start = System.currentTimeMillis()
    private var nummer = 0
    private val nonce = hex(16)

    /** CSRF-Token der Update-Seite; neu bei jedem (Neu-)Start. */
    @Volatile var token: String = hex(8)
        private set
    @Volatile var neustarts = 0
        private set
    /** Lehnt jedes Token ab, wie ein Gerät, das zwischendurch neu gestartet ist. */
    @Volatile var tokenAblehnen = false
    /** So lange lässt sich das Gerät nach dem Empfang einer Firmware mit der Antwort Zeit (Flashen). */
    @Volatile var flashDauerMs = 0L
    /** Wie oft /live.json gefragt wurde, während das Gerät zuletzt flashte. */
    @Volatile var abrufeBeimFlashen = -1
        private set
    @Volatile private var liveAbrufe = 0
    /** Meldet sich das Gerät per AquaLink-Datagramm? */
    @Volatile var melden = true
    @Volatile var eigenesNetzAn = false
    @Volatile var eigenesNetzLaeuft = false
    /** Wird die Leistung gesetzt, meldet das Gerät sie so; sonst schwankt sie mit der Zeit. */
    @Volatile var leistungW: Double? = null
    /** Akkustand in Prozent; null = das Gerät hat keinen Akku. */
    @Volatile var akku: Int? = null
    /** Was /pdinfo meldet (repo, asset). */
    val pdinfo = JSONObject().put("chip", "ESP32-S3")
    /** Die Einstellungen, die /settingsdata liefert und die Set-Aufrufe ändern. */
    val einstellungen = JSONObject()
    /** Was /syncget liefert und /syncput setzt. */
    @Volatile var sync: String = ""
    /** Andere Geräte im Verbund: /fleetscan meldet sie, /fleetcfg nennt diese Adressen. */
    val verbund = mutableListOf<DotAttrappe>()
    val verbundAdressen = mutableListOf<String>()
    /** Die neueste Fassung, die das Gerät selbst im Netz sieht (/checkupdate); null = keine Prüfung möglich. */
    @Volatile var releaseFassung: String? = null
    @Volatile var letzterFehlschlag: String? = null
    /** Zuletzt über /update geschickte Datei. */
    @Volatile var firmwareDatei: ByteArray? = null
    /** Messpunkte für /histdata, einer je Sekunde. */
    private val verlauf = ArrayDeque<List<Double>>()

    private lateinit var server: HttpServer
    private var sender: DatagramSocket? = null

    init { werkszustand() }

    private fun werkszustand() {
        einstellungen.put("bright", 80).put("timeout", 60).put("vol", 50).put("scroll", 8)
            .put("display", 1).put("lang", "de").put("name", name)
        sync = JSONObject().put("modi", JSONArray().put("Leistung").put("Energie"))
            .put("nacht", false).put("bright", 80).toString()
    }

    fun starte(): DotAttrappe {
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName(ip), port), 16)
        server.executor = Executors.newFixedThreadPool(4) { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { x -> runCatching { bearbeite(x) }.onFailure { x.close() } }
        server.start()
        val s = DatagramSocket(InetSocketAddress(InetAddress.getByName(ip), 0))
        sender = s
        thread(isDaemon = true, name = "attrappe-$ip") {
            while (!s.isClosed) {
                synchronized(verlauf) {
                    verlauf.addLast(werte().map { it.second })
                    if (verlauf.size > 2000) verlauf.removeFirst()
                }
                if (melden) runCatching { s.send(DatagramPacket(rundruf(), 28, InetAddress.getLoopbackAddress(), 3141)) }
                Thread.sleep(1000)
            }
        }
        return this
    }

    fun stoppe() {
        if (sender?.isClosed != false) return
        sender?.close()
        server.stop(0)
    }

    /** Ein AquaLink-Datagramm: Hersteller 0xFFFF, Kennung 0x41, Geräte-ID, Tank-Satz, Fassung 1. */
    private fun rundruf(): ByteArray = ByteArray(28).also {
        val nr = ip.substringAfterLast('.').toInt()
        it[0] = 0xFF.toByte(); it[1] = 0xFF.toByte(); it[2] = 0x41
        it[3] = nr.toByte(); it[4] = 0; it[5] = 0x01; it[6] = 1
    }

    private fun laufzeitS() = (System.currentTimeMillis() - start) / 1000

    /** Die Messwerte: Name, Wert, Einheit, Farbe, versteckt. */
    private fun werte(): List<Pair<String, Double>> {
        val t = laufzeitS().toDouble()
        val leistung = leistungW ?: (230.0 + 120.0 * sin(t / 7.0))
        return listOfNotNull(
            "Leistung" to leistung,
            "Spannung" to 229.0 + sin(t / 3.0),
            "Energie" to 12.5 + t * leistung / 3_600_000.0,
            akku?.let { "Akku" to it.toDouble() },
            "Temperatur" to 31.5,
        )
    }

    private fun liveJson(): String {
        val einheiten = mapOf("Leistung" to "W", "Spannung" to "V", "Energie" to "kWh", "Akku" to "%", "Temperatur" to "°C")
        val farben = mapOf("Leistung" to "#FF5A1F", "Spannung" to "#3BA7E6", "Energie" to "#5BD08A", "Akku" to "#FFB020", "Temperatur" to "#EBEAE7")
        val m = JSONArray()
        for ((n, v) in werte()) {
            m.put(JSONObject().put("n", n).put("u", einheiten[n]).put("c", farben[n]).put("v", v)
                .put("h", if (n == "Temperatur") 1 else 0))
        }
        return JSONObject().put("name", name).put("id", id).put("fw", fw).put("mdl", modell)
            .put("up", laufzeitS()).put("m", m)
            .put("apn", if (eigenesNetzAn) 1 else 0).put("apl", if (eigenesNetzLaeuft) 1 else 0).toString()
    }

    private fun bearbeite(x: HttpExchange) {
        if (!angemeldet(x)) return
        val pfad = x.requestURI.path
        val frage = abfrage(x.requestURI.rawQuery)
        val post = x.requestMethod == "POST"
        val rumpf = x.requestBody.readBytes()
        val csrfOk = frage["csrf"] == token && !tokenAblehnen
        when {
            pfad == "/live.json" -> { liveAbrufe++; antworte(x, 200, liveJson(), "application/json") }
            pfad == "/settingsdata" -> antworte(x, 200, einstellungen.toString(), "application/json")
            pfad == "/pdinfo" -> antworte(x, 200, pdinfo.put("heap", 180_000 - nummer).toString(), "application/json")
            pfad == "/hastatus" -> antworte(x, 200, """{"stat":"verbunden","broker":"nicht gesetzt"}""", "application/json")
            pfad == "/loxstatus" -> antworte(x, 200, """{"stat":"aus"}""", "application/json")
            pfad == "/fleetscan" -> antworte(x, 200, JSONArray(verbund.map {
                JSONObject().put("ip", it.ip).put("name", it.name).put("id", it.id).put("mdl", it.modell)
            }).toString(), "application/json")
            pfad == "/fleetcfg" -> antworte(x, 200, "# Verbund\n" + verbundAdressen.joinToString("\n"))
            pfad == "/syncget" -> antworte(x, 200, sync, "application/json")
            pfad == "/syncput" && post -> if (eigenerUrsprung(x)) {
                sync = String(rumpf, Charsets.UTF_8)
                antworte(x, 200, "OK")
            } else antworte(x, 403, "")
            pfad == "/apnet" && post -> if (eigenerUrsprung(x)) {
                eigenesNetzAn = String(rumpf) == "an=1"
                eigenesNetzLaeuft = eigenesNetzAn
                neustart()
                antworte(x, 200, "OK")
            } else antworte(x, 403, "")
            pfad == "/ota" -> antworte(x, 200,
                "<html><head><script>var CSRF = '$token';</script></head><body><h1>Update</h1>" +
                    "<form method=post enctype=multipart/form-data action=/update><input type=file name=firmware></form></body></html>",
                "text/html")
            pfad == "/checkupdate" -> {
                val neu = releaseFassung
                val o = JSONObject().put("ok", neu != null).put("src", "fw-server.example").put("cur", fw)
                    .put("latest", neu ?: "").put("avail", neu != null && FirmwareServerAttrappe.vergleiche(neu, fw) > 0)
                if (neu == null) o.put("err", "kein Internet")
                letzterFehlschlag?.let { o.put("lastfail", it) }
                antworte(x, 200, o.toString(), "application/json")
            }
            pfad == "/githubupdate" && post -> if (!csrfOk) antworte(x, 403, "") else {
                antworte(x, 202, "Auftrag angenommen")
                releaseFassung?.let { fw = it }
                neustart()
            }
            pfad == "/update" && post -> if (!csrfOk) antworte(x, 403, "") else {
                val datei = teil(x.requestHeaders.getFirst("Content-Type").orEmpty(), rumpf, "firmware")
                if (datei == null) antworte(x, 400, "Keine Datei.") else {
                    firmwareDatei = datei
                    val vorher = liveAbrufe
                    Thread.sleep(flashDauerMs)
                    abrufeBeimFlashen = liveAbrufe - vorher
                    fassungAus(datei)?.let { fw = it }
                    antworte(x, 200, "OK")
                    neustart()
                }
            }
            pfad == "/reboot" && post -> if (!csrfOk) antworte(x, 403, "") else { antworte(x, 200, "OK"); neustart() }
            pfad == "/factoryreset" && post -> if (!csrfOk) antworte(x, 403, "") else {
                name = "PowerDot"
                werkszustand()
                antworte(x, 200, "OK")
                neustart()
            }
            pfad == "/setbright" -> setze(x, "bright", frage["v"])
            pfad == "/settimeout" -> setze(x, "timeout", frage["v"])
            pfad == "/setvol" -> setze(x, "vol", frage["v"])
            pfad == "/setscroll" -> setze(x, "scroll", frage["v"])
            pfad == "/display" -> setze(x, "display", frage["on"])
            pfad == "/setlang" && post -> setze(x, "lang", frage["l"])
            pfad == "/histdata" -> {
                val pts = frage["pts"]?.toIntOrNull() ?: 120
                val punkte = synchronized(verlauf) { verlauf.toList().takeLast(pts) }
                antworte(x, 200, JSONArray(punkte.map { JSONArray(it) }).toString(), "application/json")
            }
            pfad == "/" -> antworte(x, 200,
                "<html><body><h1>$name</h1><p>$modell, Firmware $fw</p><a href=\"/ota\">Firmware-Update</a></body></html>",
                "text/html")
            else -> antworte(x, 404, "Nicht gefunden")
        }
    }

    private fun setze(x: HttpExchange, schluessel: String, wert: String?) {
        if (wert == null) return antworte(x, 400, "Wert fehlt")
        einstellungen.put(schluessel, wert.toIntOrNull() ?: wert)
        antworte(x, 200, "OK")
    }

    private fun neustart() {
        token = hex(8)
        neustarts++
        start = System.currentTimeMillis()
    }

    private fun eigenerUrsprung(x: HttpExchange) = x.requestHeaders.getFirst("Origin") == "http://$ip"

    /** Prüft die Anmeldung; antwortet sonst selbst mit 401. */
    private fun angemeldet(x: HttpExchange): Boolean {
        val art = anmeldung ?: return true
        val kopf = x.requestHeaders.getFirst("Authorization").orEmpty()
        val ok = when {
            art == "basic" && kopf.startsWith("Basic ") ->
                String(Base64.getDecoder().decode(kopf.substring(6))) == "$benutzer:$passwort"
            art == "digest" && kopf.startsWith("Digest ") -> {
                val f = Regex("""(\w+)=(?:"([^"]*)"|([^,\s]*))""").findAll(kopf.substring(7))
                    .associate { it.groupValues[1] to it.groupValues[2].ifEmpty { it.groupValues[3] } }
                val ha1 = md5("$benutzer:$REALM:$passwort")
                val ha2 = md5("${x.requestMethod}:${f["uri"]}")
                f["username"] == benutzer && f["nonce"] == nonce && f["uri"] == x.requestURI.toString() &&
                    f["response"] == md5("$ha1:$nonce:${f["nc"]}:${f["cnonce"]}:auth:$ha2")
            }
            else -> false
        }
        if (ok) return true
        x.requestBody.readBytes()
        x.responseHeaders.add("WWW-Authenticate",
            if (art == "basic") """Basic realm="$REALM"""" else """Digest realm="$REALM", qop="auth", nonce="$nonce", opaque="${md5(ip)}"""")
        antworte(x, 401, "Anmeldung nötig")
        return false
    }

    private fun antworte(x: HttpExchange, code: Int, text: String, typ: String = "text/plain") {
        nummer++
        val b = text.toByteArray(Charsets.UTF_8)
        x.responseHeaders.add("Content-Type", "$typ; charset=utf-8")
        // Wie ein kleiner Geräte-Webserver: jede Verbindung endet mit ihrer Antwort. Sonst bliebe
        // eine Verbindung im Vorrat der JVM, die nach dem Stopp ins Leere führt, und der nächste
        // Test an derselben Adresse schickte seine Firmware hinein.
        x.responseHeaders.add("Connection", "close")
        x.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) x.responseBody.use { it.write(b) }
        x.close()
    }

    private fun hex(n: Int) = ByteArray(n).also { zufall.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    companion object {
        const val REALM = "PowerDot"

        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        fun abfrage(roh: String?): Map<String, String> = roh.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

        /** Die Bytes des Teils [feld] eines multipart/form-data-Rumpfs. */
        fun teil(typ: String, rumpf: ByteArray, feld: String): ByteArray? {
            val grenze = "--" + typ.substringAfter("boundary=", "").ifEmpty { return null }
            val text = String(rumpf, Charsets.ISO_8859_1)
            for (stueck in text.split(grenze)) {
                val kopfEnde = stueck.indexOf("\r\n\r\n")
                if (kopfEnde < 0 || !stueck.substring(0, kopfEnde).contains("name=\"$feld\"")) continue
                return stueck.substring(kopfEnde + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
            }
            return null
        }

        /**
         * Die Fassung aus der App-Beschreibung eines ESP32-Abbilds: nach 24 Byte Bildkopf und 8 Byte
         * Segmentkopf steht das Kennwort 0xABCD5432, 16 Byte dahinter die Fassung (32 Byte, mit 0 beendet).
         */
        fun fassungAus(bin: ByteArray): String? {
            if (bin.size < 80) return null
            val kennwort = (0..3).fold(0L) { a, i -> a or ((bin[32 + i].toLong() and 0xFF) shl (8 * i)) }
            if (kennwort != 0xABCD5432L) return null
            return String(bin, 48, 32, Charsets.US_ASCII).substringBefore('\u0000').ifBlank { null }
        }
    }
}
