/*
 * Stand-in for the firmware server fw-server.example: not part of the app. Serves over HTTPS on
 * 127.0.0.50:443 what lies in a folder: the .bin files in <ordner>/<otaId>/<kanal>. /fw/v1/<otaId>/<kanal>/neueste.txt
 * is the manifest (fassung, pfad, md5, groesse) of the newest file there, by the version in its ESP32
 * app description; /fw/v1/<otaId>/<kanal>/<datei> is the file itself.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.security.MessageDigest

class FirmwareServerAttrappe(private val ordner: File, val ip: String = "127.0.0.50") {
    private lateinit var server: HttpServer

    fun starte(): FirmwareServerAttrappe {
        server = TlsAttrappe.starte(ip, ::bearbeite)
        return this
    }

    fun stoppe() = server.stop(0)

    private fun bearbeite(x: HttpExchange) {
        val teile = x.requestURI.path.removePrefix("/fw/v1/").split('/')
        if (!x.requestURI.path.startsWith("/fw/v1/") || teile.size != 3) return sende(x, 404, ByteArray(0))
        val (kennung, kanal, name) = teile
        val dateien = File(ordner, "$kennung/$kanal").listFiles { f -> f.name.endsWith(".bin") }.orEmpty()
        if (name == "neueste.txt") {
            val neueste = dateien.mapNotNull { f -> DotAttrappe.fassungAus(f.readBytes())?.let { f to it } }
                .maxWithOrNull { a, b -> vergleiche(a.second, b.second) } ?: return sende(x, 404, ByteArray(0))
            val bytes = neueste.first.readBytes()
            val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
            sende(x, 200, ("fassung: ${neueste.second}\npfad: /fw/v1/$kennung/$kanal/${neueste.first.name}\n" +
                "md5: $md5\ngroesse: ${bytes.size}\n").toByteArray())
        } else {
            val datei = dateien.firstOrNull { it.name == name } ?: return sende(x, 404, ByteArray(0))
            sende(x, 200, datei.readBytes())
        }
    }

    companion object {
        fun sende(x: HttpExchange, code: Int, rumpf: ByteArray) {
            x.sendResponseHeaders(code, if (rumpf.isEmpty()) -1 else rumpf.size.toLong())
            if (rumpf.isNotEmpty()) x.responseBody.use { it.write(rumpf) }
            x.close()
        }

        /** Vergleicht "1.2.3"-Fassungen Zahl für Zahl. */
        fun vergleiche(a: String, b: String): Int {
            val x = a.trimStart('v').split('.', '-').map { it.toIntOrNull() ?: 0 }
            val y = b.trimStart('v').split('.', '-').map { it.toIntOrNull() ?: 0 }
            for (i in 0 until maxOf(x.size, y.size)) {
                val d = x.getOrElse(i) { 0 }.compareTo(y.getOrElse(i) { 0 })
                if (d != 0) return d
            }
            return 0
        }
    }
}
