/*
 * Wraps HttpURLConnection as a small client whose suspending calls run the blocking I/O on
 * Dispatchers.IO and support Digest or Basic sign-in. get and post go through anfrage, which opens
 * a connection via oeffne, adds an Authorization header up front when a challenge for the host is
 * remembered, sends the body, and on a 401 retries once with credentials. getBytes and postDatei
 * stream bodies themselves and report progress. The per-host challenge map and the cnonce counter
 * are shared by all calls on one instance, and each connection is disconnected in a finally block.
 */
package st.servicepoint.powerdot.net

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Dünner HTTP-Client auf [HttpURLConnection] mit DIGEST/BASIC-Anmeldung.
 */
class Http(
    private val zugangFuer: (String) -> Zugang? = { null },
    private val netzwahl: Netzwahl? = null,
) {

    data class Zugang(val benutzer: String, val passwort: String)

    data class Antwort(val code: Int, val text: String) {
        /**
         * True only for 2xx, so 204 counts as success while a redirect code such as 304 does not.
         */
        val ok: Boolean get() = code in 200..299
    }

    // Failures inside a request are rethrown as this type, with grund as the message.
    class Abbruch(val grund: String, ursache: Throwable? = null) : Exception(grund, ursache)

    suspend fun get(url: String, leseZeitMs: Int = LESEN_MS, verbindenMs: Int = VERBINDEN_MS): Antwort =
        withContext(Dispatchers.IO) {
            anfrage(url, "GET", null, null, leseZeitMs, verbindenMs)
        }

    /**
     * GET mit Binärantwort. [fortschritt] meldet (erhalten, gesamt).
     */
    suspend fun getBytes(
        url: String,
        leseZeitMs: Int = 120_000,
        fortschritt: ((Long, Long) -> Unit)? = null,
    ): ByteArray =
        withContext(Dispatchers.IO) {
            val v = oeffne(url, "GET", leseZeitMs, VERBINDEN_MS)
            try {
                val code = v.responseCode
                // Thrown inside the try, but the first catch rethrows it unchanged instead of
                // wrapping it again.
                if (code !in 200..299) throw Abbruch("HTTP $code")
                // This is -1 when the server sends no length, and it is passed to fortschritt as
                // is.
                val gesamt = v.contentLengthLong
                // The buffer is presized only for plausible lengths: 5,000,000 allocates exactly
                // that, while -1 or 100 MiB starts at 64 KiB and grows.
                val ziel = ByteArrayOutputStream(
                    if (gesamt in 1..32L * 1024 * 1024) gesamt.toInt() else 64 * 1024
                )
                val puffer = ByteArray(32 * 1024)
                val eingang = v.inputStream
                var gelesen = 0L
                while (true) {
                    val n = eingang.read(puffer)
                    // read returns -1 at end of stream, which ends the loop.
                    if (n <= 0) break
                    ziel.write(puffer, 0, n)
                    gelesen += n
                    fortschritt?.invoke(gelesen, gesamt)
                }
                ziel.toByteArray()
            } catch (e: Abbruch) {
                throw e
            } catch (e: Throwable) {
                // Uses the class name when the exception has no message, so grund is never null.
                throw Abbruch(e.message ?: e::class.java.simpleName, e)
            } finally {
                v.disconnect()
            }
        }

    /**
     * POST mit Text-Rumpf.
     */
    suspend fun post(
        url: String,
        rumpf: String = "",
        typ: String = "application/x-www-form-urlencoded",
        leseZeitMs: Int = LESEN_MS,
        kopfzeilen: Map<String, String> = emptyMap(),
    ): Antwort = withContext(Dispatchers.IO) {
        anfrage(url, "POST", rumpf.toByteArray(Charsets.UTF_8), typ, leseZeitMs, VERBINDEN_MS, kopfzeilen)
    }

    /**
     * POST mit einer Datei im `multipart/form-data`-Leib. Die Länge des Leibs wird vorher
     * ausgerechnet und fest gesetzt; [fortschritt] meldet (gesendet, gesamt).
     */
    suspend fun postDatei(
        url: String,
        feld: String,
        dateiname: String,
        inhalt: ByteArray,
        leseZeitMs: Int = 300_000,
        fortschritt: ((Long, Long) -> Unit)? = null,
    ): Antwort = withContext(Dispatchers.IO) {
        // The boundary comes from the hex nanoTime, so it differs per call; it is not checked
        // against the file content.
        val grenze = "----PowerDotApp" + System.nanoTime().toString(16)
        val kopf = "--$grenze\r\n" +
            "Content-Disposition: form-data; name=\"$feld\"; filename=\"$dateiname\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val fuss = "\r\n--$grenze--\r\n"
        // The length is counted in UTF-8 bytes, not characters, because fixed-length streaming
        // requires the exact byte count; a non-ASCII dateiname adds bytes.
        val laenge = kopf.toByteArray(Charsets.UTF_8).size.toLong() + inhalt.size + fuss.toByteArray(Charsets.UTF_8).size
        val v = oeffne(url, "POST", leseZeitMs, VERBINDEN_MS)
        try {
            v.doOutput = true
            v.setRequestProperty("Content-Type", "multipart/form-data; boundary=$grenze")
            v.setFixedLengthStreamingMode(laenge)
            val aus = v.outputStream
            aus.write(kopf.toByteArray(Charsets.UTF_8))
            // Progress starts at the header size, so the first report already includes the header
            // bytes.
            var gesendet = kopf.toByteArray(Charsets.UTF_8).size.toLong()
            val block = 16 * 1024
            var versatz = 0
            // An empty inhalt skips the loop, so fortschritt is never called.
            while (versatz < inhalt.size) {
                val n = minOf(block, inhalt.size - versatz)
                aus.write(inhalt, versatz, n)
                versatz += n
                gesendet += n
                fortschritt?.invoke(gesendet, laenge)
            }
            aus.write(fuss.toByteArray(Charsets.UTF_8))
            aus.flush()
            Antwort(v.responseCode, lies(v))
        } catch (e: Abbruch) {
            throw e
        } catch (e: Exception) {
            throw Abbruch(e.message ?: e::class.java.simpleName, e)
        } finally {
            v.disconnect()
        }
    }

    // -- intern ----------------------------------------------------------------------

    /**
     * Gemerkte Anmeldeaufforderung eines Hosts samt Nonce-Zähler [nc].
     */
    private class Gemerkt(val auf: HttpAuth.Aufforderung, val nc: AtomicInteger = AtomicInteger(1))

    // Maps a host to its last challenge; concurrent requests may read and replace entries.
    private val bekannt = ConcurrentHashMap<String, Gemerkt>()
    // Only feeds cnonce generation in kopfBauen.
    private val zaehler = AtomicInteger(0)

    /**
     * Öffnet eine Verbindung zu einer Adresse; liefert sie null, wird die Standardverbindung genutzt.
     */
    fun interface Netzwahl {
        /**
         * Returning null makes oeffne fall back to URL.openConnection.
         */
        fun oeffne(url: URL): URLConnection?
    }

    private fun anfrage(
        url: String,
        methode: String,
        rumpf: ByteArray?,
        typ: String?,
        leseZeitMs: Int,
        verbindenMs: Int,
        kopfzeilen: Map<String, String> = emptyMap(),
    ): Antwort {
        val ziel = URL(url)
        var v = oeffne(url, methode, leseZeitMs, verbindenMs)
        for ((k, w) in kopfzeilen) v.setRequestProperty(k, w)
        return try {
            // Headers must be set before schreibe opens the output stream, so pre-authentication
            // comes first.
            vorabAnmelden(v, ziel, methode)
            schreibe(v, rumpf, typ)
            var code = v.responseCode
            // Bei 401 mit bekanntem Zugang einmal angemeldet wiederholen.
            if (code == 401) {
                val zugang = zugangFuer(ziel.host)
                val aufforderung = HttpAuth
                    .leseAufforderung(v.getHeaderField("WWW-Authenticate"))
                if (zugang != null && aufforderung != null) {
                    // Remembering the challenge lets vorabAnmelden sign later requests without a
                    // 401; its counter starts at 1, so the next nc sent is 2, after the 1 used
                    // here.
                    bekannt[ziel.host] = Gemerkt(aufforderung)
                    v.disconnect()
                    // A connection cannot be reused after its response is read, so a new one is
                    // opened and the custom headers are set again.
                    v = oeffne(url, methode, leseZeitMs, verbindenMs)
                    for ((k, w) in kopfzeilen) v.setRequestProperty(k, w)
                    v.setRequestProperty("Authorization", kopfBauen(aufforderung, zugang, ziel, methode, 1))
                    schreibe(v, rumpf, typ)
                    code = v.responseCode
                }
            }
            // Without credentials or a readable challenge, the 401 response itself is returned.
            Antwort(code, lies(v))
        } catch (e: Abbruch) {
            throw e
        } catch (e: Exception) {
            throw Abbruch(e.message ?: e::class.java.simpleName, e)
        } finally {
            v.disconnect()
        }
    }

    /**
     * Meldet mit einer gemerkten Aufforderung schon bei der ersten Anfrage an.
     */
    private fun vorabAnmelden(v: HttpURLConnection, ziel: URL, methode: String) {
        // Sends no header unless both a remembered challenge and credentials exist for the host.
        val gemerkt = bekannt[ziel.host] ?: return
        val zugang = zugangFuer(ziel.host) ?: return
        v.setRequestProperty(
            "Authorization",
            kopfBauen(gemerkt.auf, zugang, ziel, methode, gemerkt.nc.incrementAndGet()),
        )
    }

    private fun kopfBauen(
        auf: HttpAuth.Aufforderung,
        zugang: Zugang,
        ziel: URL,
        methode: String,
        nc: Int,
    ): String {
        val uri = (ziel.path.ifEmpty { "/" }) + ziel.query?.let { "?$it" }.orEmpty()
        // Any scheme other than "digest" falls back to Basic.
        return if (auf.schema == "digest") {
            // The counter in the high 32 bits keeps two calls in the same nanosecond from
            // producing the same cnonce.
            val cnonce = java.lang.Long.toHexString(System.nanoTime() xor (zaehler.incrementAndGet().toLong() shl 32))
            HttpAuth.digest(auf, zugang.benutzer, zugang.passwort, methode, uri, cnonce, nc)
        } else {
            HttpAuth.basic(zugang.benutzer, zugang.passwort)
        }
    }

    private fun schreibe(v: HttpURLConnection, rumpf: ByteArray?, typ: String?) {
        // GET passes null, so nothing is written and doOutput stays false.
        if (rumpf == null) return
        v.doOutput = true
        typ?.let { v.setRequestProperty("Content-Type", it) }
        // Fixed-length mode sends Content-Length and streams without buffering the body.
        v.setFixedLengthStreamingMode(rumpf.size)
        v.outputStream.use { it.write(rumpf) }
    }

    /** Öffnet die Verbindung, über [netzwahl], falls gesetzt. */
    internal fun oeffne(url: String, methode: String, leseZeitMs: Int, verbindenMs: Int): HttpURLConnection {
        val ziel = URL(url)
        // The cast fails for connections that are not HTTP.
        val v = (netzwahl?.oeffne(ziel) ?: ziel.openConnection()) as HttpURLConnection
        v.requestMethod = methode
        v.connectTimeout = verbindenMs
        v.readTimeout = leseZeitMs
        v.instanceFollowRedirects = true
        v.useCaches = false
        v.setRequestProperty("User-Agent", "PowerDot-App")
        v.setRequestProperty("Accept", "*/*")
        // Asks the server to close the connection, so no keep-alive state outlives disconnect.
        v.setRequestProperty("Connection", "close")
        return v
    }

    /** Erfolgsantworten kommen über inputStream, alles andere über errorStream. */
    internal fun lies(v: HttpURLConnection): String {
        val strom: InputStream? = try {
            // responseCode can throw, for example on a broken connection; the catch turns that
            // into an empty text.
            if (v.responseCode in 200..299) v.inputStream else v.errorStream
        } catch (e: Exception) {
            null
        }
        if (strom == null) return ""
        return try {
            // Decoding errors also yield "", so callers get only the status code.
            strom.bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Exception) {
            ""
        }
    }

    companion object {
        /**
         * Timeouts in milliseconds; getBytes and postDatei raise only the read timeout.
         */
        const val VERBINDEN_MS = 3_000
        const val LESEN_MS = 8_000
    }
}
