package st.servicepoint.powerdot.net

import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException
import st.servicepoint.powerdot.data.Chip
import st.servicepoint.powerdot.data.Produkt

/**
 * Sucht die neueste Firmware für ein Produkt, lädt sie und prüft geladene Dateien.
 *
 * Zuerst wird der eigene Server gefragt; nur wenn das Produkt dort nichts liefert und ein
 * GitHub-Repository hat, kommen die GitHub-Releases zum Zug.
 */
class Firmware(private val http: Http, private val github: Github) {

    /** Ein angebotener Stand, Weg schon entschieden. */
    data class Stand(
        val fassung: String,
        val dateiname: String,
        val url: String,
        val groesse: Long,
        /** Nur vom eigenen Server gesetzt; bei GitHub leer. */
        val md5: String?,
        val weg: Weg,
        /** Release-Titel bei GitHub, sonst die Fassung. */
        val titel: String = fassung,
        val datum: String = "",
        val vorab: Boolean = false,
    )

    enum class Weg(val anzeige: String) {
        EIGEN(DOMAIN),
        GITHUB("GitHub"),
    }

    data class Fehler(val text: String)

    sealed class Result<out T> {
        data class Gut<T>(val wert: T) : Result<T>()
        data class Nichts(val fehler: Fehler) : Result<Nothing>()
    }

    /**
     * Neuester Stand für das Produkt: erst vom eigenen Server, danach aus den GitHub-Releases.
     * Scheitert beides, trägt der Fehler die Meldung des eigenen Servers mit.
     */
    suspend fun neueste(produkt: Produkt, mitVorab: Boolean): Result<Stand> {
        var vorher: String? = null

        // Zuerst der eigene Server.
        val kennung = produkt.otaId
        if (kennung != null) {
            when (val eigen = vonEigenerAdresse(kennung)) {
                is Result.Gut -> return eigen
                is Result.Nichts -> vorher = eigen.fehler.text
            }
        }

        // Ohne Repository bleibt nur die Meldung vom eigenen Server.
        val repo = produkt.otaRepo
        if (repo.isNullOrBlank()) {
            return Result.Nichts(
                Fehler(
                    vorher
                        ?: "Für dieses Gerät gibt es keine Firmware im Netz. " +
                        "Neue Firmware kommt als Datei — und die lässt sich direkt vom Handy einspielen.",
                ),
            )
        }

        // Sonst GitHub.
        return vonGithub(repo, produkt.otaAsset, mitVorab, vorher)
    }

    private suspend fun vonEigenerAdresse(kennung: String): Result<Stand> {
        val antwort =
            try {
                http.get("https://$DOMAIN/fw/v1/$kennung/$KANAL/neueste.txt", 15_000)
            } catch (e: CancellationException) {
                // Abbruch der Coroutine weiterreichen, nicht schlucken.
                throw e
            } catch (e: Exception) {
                return Result.Nichts(Fehler("$DOMAIN nicht erreichbar (${grund(e)})."))
            }

        return when {
            antwort.code == 404 ->
                Result.Nichts(Fehler("Für „$kennung“ liegt auf $DOMAIN noch keine Firmware."))

            !antwort.ok ->
                Result.Nichts(Fehler("$DOMAIN antwortet mit HTTP ${antwort.code}."))

            else -> ausManifest(antwort.text)
        }
    }

    private fun grund(e: Exception): String =
        (e as? Http.Abbruch)?.grund ?: e.message ?: e.javaClass.simpleName

    private suspend fun vonGithub(
        repo: String,
        assetName: String?,
        mitVorab: Boolean,
        vorher: String?,
    ): Result<Stand> {
        val neuestes = github.neuestes(repo, mitVorab)
            ?: return Result.Nichts(Fehler(vorher?.let { "$it GitHub antwortet auch nicht." }
                ?: "GitHub antwortet nicht — ohne Internet am Handy geht die Prüfung nicht."))

        val datei = assetName?.let { neuestes.asset(it) }
            ?: return Result.Nichts(
                Fehler("Im Release ${neuestes.tag} fehlt die Datei ${assetName ?: "?"}."),
            )

        return Result.Gut(
            Stand(
                fassung = neuestes.tag,
                dateiname = datei.name,
                url = datei.url,
                groesse = datei.groesse,
                md5 = null, // auf diesem Weg ohne Prüfsumme
                weg = Weg.GITHUB,
                titel = neuestes.titel,
                datum = neuestes.datum,
                vorab = neuestes.vorab,
            ),
        )
    }

    /**
     * Lädt die Datei des Stands; bei einem Fehler `null`. Der Fortschritt meldet gelesene und
     * gesamte Bytes, ersatzweise die angekündigte Größe, wenn die Gesamtlänge unbekannt ist.
     */
    suspend fun hole(stand: Stand, fortschritt: (Long, Long) -> Unit): ByteArray? {
        return try {
            http.getBytes(stand.url, 300_000) { gelesen, gesamt ->
                fortschritt(gelesen, if (gesamt > 0) gesamt else stand.groesse)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        const val DOMAIN = "fw-server.example"
        const val KANAL = "stabil"

        /** Eine Prüfsumme, wie der Server sie schreibt: 32 kleine Hex-Zeichen. */
        private val MD5_MUSTER = Regex("^[0-9a-f]{32}$")

        /**
         * Liest das Manifest des eigenen Servers. Fehlt ein Feld oder ist es unbrauchbar, gibt
         * es einen Fehler mit dem Namen des Feldes.
         */
        fun ausManifest(rumpf: String): Result<Stand> {
            val fassung = feld(rumpf, "fassung")
            val pfad = feld(rumpf, "pfad")
            val md5 = feld(rumpf, "md5")?.lowercase(Locale.ROOT)
            val groesse = feld(rumpf, "groesse")?.toLongOrNull() ?: 0L

            if (fassung.isNullOrBlank() || fassung.length > 20) {
                return Result.Nichts(
                    Fehler("Die Angabe auf $DOMAIN ist unvollständig (fassung)."),
                )
            }
            // Nur ein Pfad unter /fw/v1/ auf dem eigenen Server, keine fremde Adresse.
            if (pfad.isNullOrBlank() || !pfad.startsWith("/fw/v1/") || "://" in pfad) {
                return Result.Nichts(
                    Fehler("Die Angabe auf $DOMAIN ist unbrauchbar (pfad)."),
                )
            }
            if (md5 == null || !MD5_MUSTER.matches(md5)) {
                return Result.Nichts(
                    Fehler("Die Angabe auf $DOMAIN ist unvollständig (md5)."),
                )
            }
            if (groesse <= 0) {
                return Result.Nichts(
                    Fehler("Die Angabe auf $DOMAIN ist unvollständig (groesse)."),
                )
            }

            return Result.Gut(
                Stand(
                    fassung = fassung,
                    dateiname = pfad.substringAfterLast('/'),
                    url = "https://$DOMAIN$pfad",
                    groesse = groesse,
                    md5 = md5,
                    weg = Weg.EIGEN,
                ),
            )
        }

        /**
         * Liest `schluessel: wert` aus dem Manifest; Einrückung davor wird übergangen.
         * Ein leerer Wert zählt als fehlend.
         */
        private fun feld(rumpf: String, schluessel: String): String? {
            for (rohzeile in rumpf.lineSequence()) {
                val zeile = rohzeile.trimStart(' ', '\t')
                if (zeile.length <= schluessel.length || !zeile.startsWith(schluessel)) continue
                // Der Doppelpunkt muss direkt nach dem Namen stehen.
                if (zeile[schluessel.length] != ':') continue
                val wert = zeile.substring(schluessel.length + 1).trim()
                return wert.ifBlank { null }
            }
            return null
        }

        fun pruefsumme(bytes: ByteArray): String {
            val d = MessageDigest.getInstance("MD5").digest(bytes)
            val sb = StringBuilder(32)
            for (b in d) sb.append("%02x".format(Locale.ROOT, b))
            return sb.toString()
        }

        /** Prüft eine Firmware-Datei vor dem Einspielen; `null` heißt in Ordnung. */
        fun pruefe(bytes: ByteArray?, erwartet: Chip = Chip.EGAL, md5: String? = null): String? {
            if (bytes == null) return "Die Datei ließ sich nicht lesen."
            if (bytes.size < 200_000)
                return "Die Datei ist mit ${bytes.size / 1024} kB zu klein für eine PowerDot-Firmware."
            if (bytes[0] != 0xE9.toByte())
                return "Das sieht nicht nach einer ESP32-Firmware aus (die Kennung 0xE9 am Anfang fehlt)."

            if (erwartet != Chip.EGAL && bytes.size > 13) {
                val id = (bytes[12].toInt() and 0xFF) or ((bytes[13].toInt() and 0xFF) shl 8)
                if (id != erwartet.id) {
                    val ist = Chip.ausId(id)?.anzeige ?: "Chip $id"
                    return "Diese Datei ist für $ist übersetzt, das Gerät braucht " +
                        "${erwartet.anzeige}. Eingespielt wäre es stumm."
                }
            }

            // Prüfsumme der geladenen Datei gegen die angekündigte.
            if (md5 != null && !pruefsumme(bytes).equals(md5, ignoreCase = true)) {
                return "Die geladene Datei stimmt nicht mit der Prüfsumme überein " +
                    "(erwartet $md5, bekommen ${pruefsumme(bytes)}). Übertragung abgebrochen."
            }

            return null
        }
    }
}
