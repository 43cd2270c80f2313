package st.servicepoint.powerdot.net

import java.util.concurrent.CancellationException
import org.json.JSONArray

/**
 * Minimale GitHub-Releases-Abfrage.
 *
 * Liest die öffentlichen Release-Informationen eines Repositories über die
 * GitHub-API (api.github.com).
 */
class Github(private val http: Http) {
    /**
     * Eine herunterladbare Datei an einem Release.
     */
    data class Asset(val name: String, val url: String, val groesse: Long)

    /**
     * Ein GitHub-Release mit Tag, Vorab-Markierung, Veröffentlichungsdatum in
     * ISO-Kurzform (yyyy-MM-dd) und seinen Dateien.
     */
    data class Release(
        val tag: String,
        val titel: String,
        val vorab: Boolean,
        val datum: String,
        val assets: List<Asset>
    ) {
        /**
         * Sucht das Asset mit exakt diesem Dateinamen.
         */
        fun asset(name: String): Asset? = assets.firstOrNull { it.name == name }
    }

    /**
     * Ermittelt das neueste passende Release eines Repositories ([repo] im
     * Format „besitzer/name"), oder `null`, wenn keines passt oder ein Fehler auftritt.
     *
     * @param mitVorab wenn gesetzt, werden auch Vorab-Releases berücksichtigt
     */
    suspend fun neuestes(repo: String, mitVorab: Boolean = true): Release? {
        // Cancellation is rethrown so the calling coroutine stops, while any other network error
        // becomes null.
        val antwort = try {
            // Only the first 15 releases are checked; if none of them fits the filter, the result
            // is null.
            http.get("$API/repos/$repo/releases?per_page=15", leseZeitMs = 15_000)
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            return null
        }
        if (!antwort.ok) return null
        val feld = runCatching { JSONArray(antwort.text) }.getOrNull() ?: return null
        // The first entry that passes the filters is returned, so "newest" relies on the order the
        // API sends.
        for (i in 0 until feld.length()) {
            val objekt = feld.optJSONObject(i) ?: continue
            // Draft releases are always skipped, whatever mitVorab says.
            if (objekt.optBoolean("draft", false)) continue
            val istVorab = objekt.optBoolean("prerelease", false)
            if (istVorab && !mitVorab) continue
            val assets = buildList {
                val liste = objekt.optJSONArray("assets")
                for (j in 0 until (liste?.length() ?: 0)) {
                    val a = liste?.optJSONObject(j) ?: continue
                    add(Asset(a.optString("name"), a.optString("browser_download_url"), a.optLong("size", 0)))
                }
            }
            return Release(
                tag = objekt.optString("tag_name"),
                titel = objekt.optString("name").ifBlank { objekt.optString("tag_name") },
                vorab = istVorab,
                datum = objekt.optString("published_at").take(10),
                assets = assets
            )
        }
        return null
    }

    /**
     * Lädt die Bytes eines Assets, meldet den Fortschritt an [fortschritt].
     */
    suspend fun holeBin(asset: Asset, fortschritt: (Long, Long) -> Unit): ByteArray? =
        try {
            http.getBytes(asset.url, leseZeitMs = 180_000) { aktuell, gesamt ->
                fortschritt(aktuell, if (gesamt > 0) gesamt else asset.groesse)
            }
        } catch (ex: CancellationException) {
            throw ex
        } catch (ex: Exception) {
            null
        }

    companion object {
        private const val API = "https://api.github.com"
    }
}
