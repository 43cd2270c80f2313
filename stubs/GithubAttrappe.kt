/*
 * Stand-in for GitHub's releases API and its downloads: not part of the app. Serves over HTTPS on
 * 127.0.0.51:443 (api.github.com and github.com) what lies in a folder: <ordner>/<owner>/<repo>/<tag>/
 * holds a release's assets; a file VORAB in it marks a pre-release, ENTWURF a draft. Newest first,
 * by the folder's time. /repos/<owner>/<repo>/releases lists them; /<owner>/<repo>/releases/download/
 * <tag>/<name> is an asset.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class GithubAttrappe(private val ordner: File, val ip: String = "127.0.0.51") {
    private lateinit var server: HttpServer

    fun starte(): GithubAttrappe {
        server = TlsAttrappe.starte(ip, ::bearbeite)
        return this
    }

    fun stoppe() = server.stop(0)

    private fun bearbeite(x: HttpExchange) {
        val host = x.requestHeaders.getFirst("Host").orEmpty().substringBefore(':')
        val teile = x.requestURI.path.trim('/').split('/')
        if (host == "api.github.com" && teile.size == 4 && teile[0] == "repos" && teile[3] == "releases") {
            val repo = File(ordner, "${teile[1]}/${teile[2]}")
            val liste = JSONArray()
            repo.listFiles(File::isDirectory).orEmpty().sortedByDescending { it.lastModified() }.forEach { tag ->
                val assets = JSONArray()
                tag.listFiles { f -> f.isFile && f.name != "VORAB" && f.name != "ENTWURF" }.orEmpty().sortedBy { it.name }.forEach {
                    assets.put(JSONObject().put("name", it.name).put("size", it.length()).put("browser_download_url",
                        "https://github.com/${teile[1]}/${teile[2]}/releases/download/${tag.name}/${it.name}"))
                }
                liste.put(JSONObject().put("tag_name", tag.name).put("name", "PowerDot ${tag.name}")
                    .put("prerelease", File(tag, "VORAB").exists()).put("draft", File(tag, "ENTWURF").exists())
                    .put("published_at", Instant.ofEpochMilli(tag.lastModified()).toString()).put("assets", assets))
            }
            return FirmwareServerAttrappe.sende(x, if (repo.isDirectory) 200 else 404, liste.toString().toByteArray())
        }
        if (host == "github.com" && teile.size == 6 && teile[2] == "releases" && teile[3] == "download") {
            val datei = File(ordner, "${teile[0]}/${teile[1]}/${teile[4]}/${teile[5]}")
            if (datei.isFile) return FirmwareServerAttrappe.sende(x, 200, datei.readBytes())
        }
        FirmwareServerAttrappe.sende(x, 404, ByteArray(0))
    }
}
