/*
 * Embeds the device's web interface in a WebView, loading the device base address plus the given
 * path, and lays Compose overlays for loading, errors and notices over it. The WebViewClient
 * callbacks write into remembered Compose state: a page start arms a 12-second timeout on the
 * main-thread handler, and a finished page or a main-frame error settles it. The `when` block then
 * draws a progress bar, an error panel with a retry button, or nothing. JavaScript alert, confirm
 * and prompt calls become a `Rueckfrage`; the closing AlertDialog shows it, and its callbacks
 * complete the page's waiting result. While it exists, the WebView is published through
 * `zustand.sicht`, and both release and dispose clear it.
 */
package st.servicepoint.powerdot.ui

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.HttpAuthHandler

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import kotlinx.coroutines.delay

import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.HttpAuth

// Blendet auf der Startseite Titel und Unterzeile des Seitenkopfs aus.
private const val KOPF_WEG = "\n(function(){\n  try {\n    var s = document.createElement('style');\n    s.textContent = 'header h1,header .sub{display:none!important}' +\n                    'header{padding:0!important;border:0!important;min-height:0!important}' +\n                    'body{padding-top:6px!important}';\n    document.head.appendChild(s);\n  } catch(e) {}\n})();\n"

// Reiner Dateiname ohne Verzeichnisanteile; null, wenn nichts Brauchbares übrig bleibt.
private fun dateiName(roh: String): String? =
    roh.substringAfterLast('/').substringAfterLast('\\').trim()
        .takeIf { it.isNotBlank() && it != "." && it != ".." }

/**
 * Die Web-Oberfläche des Geräts, fest in die App eingebettet.
 *
 * Verlangt das Gerät Basic Auth, liefert die App die hinterlegten Daten mit (siehe
 * [Register.schutzDaten]). Sind keine hinterlegt, wird die Anfrage abgebrochen und die App
 * meldet, dass ein Passwort nötig ist.
 *
 * Dateien gehen an die Download-Verwaltung des Handys, Links zu fremden Hosts öffnet eine
 * andere App. JavaScript-Dialoge der Seite (alert/confirm/prompt) zeigt die App als eigenen
 * Dialog. Lädt die Seite nicht, steht das mit Wiederholen-Knopf in der App.
 */
@Composable
fun WebAnsicht(register: Register, dot: Dot, pfad: String, zustand: WebZustand, aufUpdate: () -> Unit) {
    val kontext = LocalContext.current
    // Without a base address the composable returns at once, so it shows nothing and registers no
    // effects.
    val basis = dot.basis ?: return
    val url = basis + pfad
    // These states are keyed on device id and path, so switching either starts again from Laedt
    // with no pending dialog or notice.
    var ladezustand by remember(dot.id, pfad) { mutableStateOf<Ladezustand>(Ladezustand.Laedt) }
    // Holds the URL last passed to loadUrl; `update` runs on every recomposition, and this guard
    // keeps it from reloading the same address each time.
    var geladenFuer by remember(dot.id, pfad) { mutableStateOf<String?>(null) }
    // Each page start increments this and captures the result. If page A starts (1) and a redirect
    // starts (2), A's timeout later sees 1 ≠ 2 and does nothing.
    var wiederholZaehler by remember(dot.id, pfad) { mutableStateOf(0) }
    // Offener JavaScript-Dialog der Seite, als eigener Dialog gezeigt.
    var rueckfrage by remember(dot.id, pfad) { mutableStateOf<Rueckfrage?>(null) }
    // Kurzer Hinweis am oberen Rand, verschwindet nach einigen Sekunden von selbst.
    var hinweis by remember(dot.id, pfad) { mutableStateOf<String?>(null) }
    // Überwacht die Ladefrist einer Seite.
    val handler = remember { Handler(Looper.getMainLooper()) }
    // Beim Verlassen die Frist aufheben und die Sicht aus dem Zustand nehmen.
    DisposableEffect(Unit) {
        onDispose {
            // Passing null removes every pending timeout, so none can fire after leaving and write
            // to forgotten state.
            handler.removeCallbacksAndMessages(null)
            zustand.sicht = null
        }
    }
    // Keyed on the notice text: a new notice cancels the running delay and gets its own full six
    // seconds.
    LaunchedEffect(hinweis) {
        if (hinweis != null) {
            delay(6000)
            hinweis = null
        }
    }

    // Children are stacked in order, so the overlays drawn after the WebView appear on top of it.
    Box(Modifier.fillMaxSize()) {
    // The clients below are built once per WebView. A new device, path or address builds a new
    // one, so they write to the current states and check the current host.
    key(dot.id, url) {
    // `factory` runs once per key, `update` on every recomposition, and `onRelease` when the key
    // changes or the composable leaves.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                // Fills the view with the app's background colour while no page has painted yet.
                setBackgroundColor(PdVoid.toArgb())

                settings.apply {
                    // Scripts must run for the page itself, for the header-hiding snippet and for
                    // the JavaScript dialogs handled below.
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    useWideViewPort = true
                    loadWithOverviewMode = true
                    builtInZoomControls = true
                    displayZoomControls = false
                    mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    cacheMode = WebSettings.LOAD_DEFAULT
                }

                webViewClient = object : WebViewClient() {

                    override fun onReceivedHttpAuthRequest(view: WebView?, griff: HttpAuthHandler?, host: String?, realm: String?) {
                        val daten = register.schutzDaten(dot.id)?.takeIf { host == Uri.parse(basis).host }
                        if (daten != null) {
                            // The stored pair is passed as user name first and password second,
                            // the same order the download header destructures.
                            griff?.proceed(daten.first, daten.second)
                        } else {
                            // Cancelling without stored credentials stops the load instead of
                            // retrying forever. The user is told where to enter the password. Only
                            // the device's own host gets its credentials, as with downloads.
                            griff?.cancel()
                            register.melde("Das Gerät verlangt ein Passwort — unter dem Schloss oben eintragen.")
                        }
                    }

                    // /ota übernimmt die App selbst; Links auf bekannte Geräte bleiben in der
                    // Ansicht, alle anderen fremden Hosts gehen an eine andere App.
                    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                        // Without a URL, returning false lets the WebView handle the navigation
                        // itself.
                        val ziel = request?.url ?: return false
                        if (ziel.path == "/ota") {
                            aufUpdate()
                            return true
                        }
                        val eigenerHost = Uri.parse(basis).host
                        // URLs without a host, and URLs on the current device's host, fall through
                        // to the final `return false` and load in place.
                        if (ziel.host != null && ziel.host != eigenerHost) {
                            val anderes = register.geraete.value.firstOrNull { it.host == ziel.host }
                            if (anderes != null) {
                                hinweis = "Du siehst jetzt ${anderes.anzeigeName}."
                                return false
                            }
                            // If no app can open the link, the failure is ignored; returning true
                            // still cancels the navigation in the WebView.
                            runCatching { kontext.startActivity(Intent(Intent.ACTION_VIEW, ziel)) }
                            return true
                        }
                        return false
                    }

                    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                        // Each new page start shows the progress bar again and arms a fresh
                        // 12-second timeout.
                        ladezustand = Ladezustand.Laedt
                        val zaehler = ++wiederholZaehler
                        handler.postDelayed({
                            // The timeout acts only if no newer page has started and the page is
                            // still loading; it then aborts the load and shows the error panel.
                            if (zaehler == wiederholZaehler && ladezustand is Ladezustand.Laedt) {
                                view?.stopLoading()
                                ladezustand = Ladezustand.Fehler("Das Gerät antwortet nicht. Kurz aus dem WLAN, beschäftigt oder gerade neu gestartet?")
                            }
                        }, 12_000)
                    }

                    override fun onPageFinished(view: WebView?, url: String?) {
                        // Clears every pending timeout, including those from earlier starts.
                        handler.removeCallbacksAndMessages(null)
                        // Keeps an error from onReceivedError or the timeout from being replaced
                        // by the finish callback that follows it.
                        if (ladezustand is Ladezustand.Fehler) return
                        ladezustand = Ladezustand.Fertig
                        // Auf der Startseite den Seitenkopf ausblenden.
                        val anfrage = runCatching { Uri.parse(url).path }.getOrNull()
                        if (anfrage == null || anfrage == "/" || anfrage.isEmpty()) {
                            view?.evaluateJavascript(KOPF_WEG, null)
                        }
                    }

                    // Fehler der Hauptseite werden als Fehlerzustand angezeigt.
                    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                        // Errors in images, scripts or frames are ignored; only the main document
                        // switches to the error panel.
                        if (request?.isForMainFrame == true) {
                            // With a description `x` the message ends in " (x)."; without one it
                            // is left out.
                            val grund = error?.description?.let { " ($it)" } ?: ""
                            ladezustand = Ladezustand.Fehler("Verbindung zum Gerät fehlgeschlagen$grund.")
                        }
                    }

                    // HTTP-Fehler der Hauptseite als Hinweis erklären.
                    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, antwort: WebResourceResponse?) {
                        // HTTP errors set only a notice and leave the load state alone, so the
                        // device's own error page still finishes as Fertig and stays visible.
                        if (request?.isForMainFrame != true || antwort == null) return
                        hinweis = when (antwort.statusCode) {
                            404 -> "Diese Seite gibt es auf dem Gerät nicht (404)."
                            503 -> "Das Gerät ist knapp bei Speicher — es lädt gleich selbst neu."
                            else -> "Gerät antwortet mit HTTP ${antwort.statusCode}."
                        }
                    }
                }

                // JavaScript-Dialoge als eigener Dialog; die Seite wartet auf die Antwort.
                webChromeClient = object : WebChromeClient() {
                    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                        // Returning true tells the WebView that the app shows the dialog, and the
                        // page blocks until the result is answered. For an alert, both buttons and
                        // a dismiss confirm it.
                        rueckfrage = Rueckfrage(message.orEmpty(), vorgabe = null, nurHinweis = true, ja = { rueckfrage = null; result?.confirm() }, nein = { rueckfrage = null; result?.confirm() })
                        return true
                    }
                    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                        // Ja confirms and Nein cancels, which makes the page's confirm() return
                        // true or false.
                        rueckfrage = Rueckfrage(message.orEmpty(), vorgabe = null, nurHinweis = false, ja = { rueckfrage = null; result?.confirm() }, nein = { rueckfrage = null; result?.cancel() })
                        return true
                    }
                    override fun onJsPrompt(view: WebView?, url: String?, message: String?, defaultValue: String?, result: JsPromptResult?): Boolean {
                        // The text entered is returned to the page; a null answer becomes an empty
                        // string. Cancelling makes prompt() return null.
                        rueckfrage = Rueckfrage(message.orEmpty(), vorgabe = defaultValue.orEmpty(), nurHinweis = false, ja = { antwort -> rueckfrage = null; result?.confirm(antwort ?: "") }, nein = { rueckfrage = null; result?.cancel() })
                        return true
                    }
                }

                // Downloads landen über die Download-Verwaltung im Download-Ordner.
                setDownloadListener { datenUrl, _, inhalt, mime, _ ->
                    runCatching {
                        // Dateiname aus Content-Disposition, sonst aus der Adresse.
                        val name = inhalt?.substringAfter("filename=", "")?.trim('"', ' ')?.let { dateiName(it) }
                            ?: dateiName(datenUrl.substringAfterLast('/')) ?: "powerdot.csv"
                        // File name example: `attachment; filename="log.csv"` yields "log.csv". If
                        // there is no usable name, the last URL segment is used, and failing that
                        // "powerdot.csv".
                        val anfrage = DownloadManager.Request(Uri.parse(datenUrl))
                            .setTitle(name)
                            .setMimeType(mime)
                            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                        // Saves to the public Downloads folder; if setting that throws, the app's
                        // own external Downloads folder is used instead.
                        runCatching { anfrage.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name) }
                            .onFailure { anfrage.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_DOWNLOADS, name) }
                        // Basic Auth gilt für Dateien ebenso wie für die Seite — der
                        // Download-Manager kennt unsere Daten aber nicht, also geben wir sie
                        // ihm mit.
                        if (Uri.parse(datenUrl).host == Uri.parse(basis).host) {
                            // Inside this `let`, `name` is the stored user name and shadows the
                            // file name; the message below still uses the file name.
                            register.schutzDaten(dot.id)?.let { (name, pass) ->
                                anfrage.addRequestHeader("Authorization", HttpAuth.basic(name, pass))
                            }
                        }
                        // Any exception in this block, including from enqueue, goes to the
                        // `onFailure` below and is reported with its message.
                        val manager = ctx.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        manager.enqueue(anfrage)
                        register.melde("$name wird geladen.")
                    }.onFailure { register.melde("Download nicht möglich: ${it.message}") }
                }

                // Die Sicht im Zustand hinterlegen.
                zustand.sicht = this
            }
        },
        update = { webview: WebView ->
            zustand.sicht = webview
            if (geladenFuer != url) {
                // Set before loading so a recomposition during the load does not start it again.
                geladenFuer = url
                webview.loadUrl(url)
            }
        },
        onRelease = { webview ->
            zustand.sicht = null
            webview.stopLoading()
            webview.loadUrl("about:blank")
            webview.destroy()
        },
    )
    }

    // Fertig draws no overlay, so the page shows unobstructed.
    when (val z = ladezustand) {
        is Ladezustand.Laedt -> LinearProgressIndicator(
            modifier = Modifier
                .fillMaxWidth()
                .align(Alignment.TopCenter),
            color = PdHot,
            trackColor = PdHair,
        )
        is Ladezustand.Fehler -> Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("Keine Verbindung", color = PdBone, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(8.dp))
            Text(z.text, color = PdDim, fontSize = 13.sp)
            Spacer(Modifier.height(18.dp))
            // Retry reloads through the published view without touching `geladenFuer`, so `update`
            // does not load a second time; onPageStarted re-arms the timeout.
            Button(
                shape = PdKnopfForm,
                onClick = {
                    ladezustand = Ladezustand.Laedt
                    zustand.sicht?.loadUrl(url)
                },
            ) { Text("Nochmal versuchen") }
        }
        is Ladezustand.Fertig -> {}
    }

    // Drawn last in the Box, the notice covers the progress bar at the top edge.
    hinweis?.let {
        Text(
            text = it,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .background(PdWarn)
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = PdVoid,
            fontSize = 12.sp,
        )
    }
    } // Box

    // Only one page dialog exists at a time; `remember(frage)` gives each new question a fresh
    // text field value.
    rueckfrage?.let { frage ->
        // Eingabe für prompt(), vorbelegt mit der Vorgabe der Seite.
        var antwort by remember(frage) { mutableStateOf(frage.vorgabe.orEmpty()) }
        // Tapping outside or pressing back runs `nein`, which for an alert still confirms.
        AlertDialog(
            title = { Text(dot.anzeigeName) },
            text = {
                Column {
                    Text(frage.text)
                    // The text field appears only for prompt(), whose default is never null here,
                    // even when the page gave none.
                    frage.vorgabe?.let {
                        Spacer(Modifier.height(10.dp))
                        OutlinedTextField(
                            value = antwort,
                            onValueChange = { antwort = it },
                            singleLine = true,
                        )
                    }
                }
            },
            onDismissRequest = frage.nein,
            confirmButton = {
                TextButton(onClick = { frage.ja(if (frage.vorgabe != null) antwort else null) }) {
                    // Alerts get "Verstanden"; confirm and prompt get "Ja".
                    Text(if (frage.nurHinweis) "Verstanden" else "Ja")
                }
            },
            dismissButton = {
                if (!frage.nurHinweis) {
                    // Alerts show only the confirm button.
                    TextButton(onClick = frage.nein) { Text("Nein") }
                }
            },
        )
    }
}
