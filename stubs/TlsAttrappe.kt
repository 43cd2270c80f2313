/*
 * TLS for the firmware-server and GitHub stand-ins: not part of the app. Makes (once, with the
 * JDK's keytool) a self-signed certificate for fw-server.example, api.github.com and github.com
 * under target/stubs/, serves with it, and lets this JVM's HTTPS clients trust it. stubs/hosts
 * (jdk.net.hosts.file, set by the build) maps those names to loopback.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory

object TlsAttrappe {
    private const val PASS = "attrappe"
    private val datei = File("target/stubs/attrappen.p12")

    val kontext: SSLContext by lazy {
        if (!datei.exists()) {
            datei.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(keytool, "-genkeypair", "-alias", "attrappe", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=fw-server.example",
                "-ext", "SAN=dns:fw-server.example,dns:api.github.com,dns:github.com",
                "-storetype", "PKCS12", "-keystore", datei.path, "-storepass", PASS, "-keypass", PASS)
                .redirectErrorStream(true).start()
            check(p.waitFor() == 0) { p.inputStream.bufferedReader().readText() }
        }
        val speicher = KeyStore.getInstance("PKCS12").apply { datei.inputStream().use { load(it, PASS.toCharArray()) } }
        val schluessel = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(speicher, PASS.toCharArray()) }
        val vertrauen = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(speicher) }
        SSLContext.getInstance("TLS").apply { init(schluessel.keyManagers, vertrauen.trustManagers, null) }
    }

    /** Startet einen HTTPS-Server auf [ip]:443; HTTPS-Clients dieser JVM vertrauen seinem Zertifikat. */
    fun starte(ip: String, bearbeite: (HttpExchange) -> Unit): HttpServer {
        HttpsURLConnection.setDefaultSSLSocketFactory(kontext.socketFactory)
        return HttpsServer.create(InetSocketAddress(InetAddress.getByName(ip), 443), 16).apply {
            httpsConfigurator = HttpsConfigurator(kontext)
            executor = Executors.newFixedThreadPool(2) { r -> Thread(r).apply { isDaemon = true } }
            createContext("/") { x -> runCatching { bearbeite(x) }.onFailure { x.close() } }
            start()
        }
    }
}
