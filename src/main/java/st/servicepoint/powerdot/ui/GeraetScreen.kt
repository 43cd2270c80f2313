/*
 * Composable page for one device from the register: it reads the device list, live values, pulse
 * and message flows as state and leaves the page once when the device is no longer in the list.
 * Each dialog has its own remembered flag. The flags go to DropdownMenuContent, and the dialogs
 * below the Scaffold appear while their flag is true. Exports travel as a cache file path in
 * exportInhalt, which the create-document launcher copies to the chosen target and then deletes.
 * Results are reported through register.melde and shown as a snackbar, and back presses close the
 * menu, then step up in the web panel, then leave.
 */
package st.servicepoint.powerdot.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Badge
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.launch
import st.servicepoint.powerdot.find.Register

/**
 * Die Seite eines Geräts. Verschwindet das Gerät aus dem Register, geht es zurück.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GeraetScreen(
    register: Register,
    geraeteId: String,
    aufZurueck: () -> Unit,
) {
    // Every change to the register's list recomposes the page, so dot is looked up again by id and
    // always reflects the current entry.
    val geraete by register.geraete.collectAsState()
    val dot = geraete.firstOrNull { it.id == geraeteId }
    if (dot == null) {
        // The LaunchedEffect keeps the navigation callback out of composition itself and runs it
        // once while this branch stays active; the return skips building the rest of the page.
        LaunchedEffect(Unit) { aufZurueck() }
        return
    }
    val meldung by register.meldung.collectAsState()
    val puls by register.puls.collectAsState()
    // The State object itself is kept so DropdownMenuContent can read the current live map later,
    // while live below gives this function plain reads.
    val liveZustand = register.live.collectAsState()
    val live by liveZustand
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Keyed on dot.id, so a different device id starts with the menu closed; the other flags have
    // no key and keep their value.
    val menueOffen = remember(dot.id) { mutableStateOf(false) }
    val zeigeUpdate = remember { mutableStateOf(false) }
    val schutzDialogOffen = remember { mutableStateOf(false) }
    val neustartOffen = remember { mutableStateOf(false) }
    val werksresetOffen = remember { mutableStateOf(false) }
    val zurueckspielenOffen = remember { mutableStateOf(false) }
    val netzAusOffen = remember { mutableStateOf(false) }
    val werteWahlOffen = remember { mutableStateOf(false) }
    val entfernenOffen = remember { mutableStateOf(false) }
    // Shared by GeraetScreenBody and both back paths; zurueck() returning false means there was no
    // level left to go up, and only then is the page left.
    val webZustand = remember { WebZustand() }
    // Der Inhalt liegt bis zum Ende des Speichern-Dialogs im Cache; gemerkt wird nur der Pfad,
    // so übersteht er auch einen Neustart der App hinter dem Dialog.
    val context = LocalContext.current
    // Holds a cache file path rather than the content, and rememberSaveable restores it after
    // activity recreation while the save dialog is open.
    val exportInhalt = rememberSaveable { mutableStateOf<String?>(null) }
    val speichernLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val inhalt = exportInhalt.value
        // Cleared before the result is checked, so a cancelled or failed save never hands an old
        // path to the next export.
        exportInhalt.value = null
        // A null uri means the dialog was cancelled; nothing is reported and the cache file stays
        // where it is.
        uri ?: return@rememberLauncherForActivityResult
        // ok is false when the cache file is gone, no output stream opens, or any step throws; a
        // null path instead leads to the "lost" message and no second message.
        val ok = inhalt?.let {
            runCatching {
                val quelle = File(it)
                if (!quelle.exists()) return@runCatching false
                // openOutputStream kann null liefern.
                val ausgang = context.contentResolver.openOutputStream(uri)
                    ?: return@runCatching false
                // Both streams are closed by use even if copyTo throws, the input inside the
                // output.
                ausgang.use { quelle.inputStream().use { ein -> ein.copyTo(it) } }
                // Deletion happens only after a complete copy; its boolean result is ignored, so
                // ok stays true either way.
                quelle.delete()
                true
            }.getOrDefault(false)
        } ?: run {
            register.melde("Der Inhalt ist verloren gegangen — bitte noch einmal.")
            return@rememberLauncherForActivityResult
        }
        register.melde(if (ok) "Gespeichert." else "Speichern nicht möglich.")
    }
    // Dateiauswahl für »Einstellungen zurückspielen« — ACTION_OPEN_DOCUMENT, kein Berechtigungsdialog.
    val dateiWaehlenLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // Runs in the composition's scope, so the restore coroutine is cancelled if the page
        // leaves composition first.
        scope.launch { syncDateiAusSicherung(register, dot, context, uri) }
    }

    // The register's pulse is the clock when it is positive; with puls = 0 the wall clock is used,
    // so imWlan and lebt are always checked against a real time.
    val jetzt = puls.takeIf { it > 0 } ?: System.currentTimeMillis()
    val imWlan = dot.imWlan(jetzt)

    // Keyed on the message: a new one cancels the running snackbar coroutine and starts over, and
    // meldungWeg runs only after showSnackbar returns, so the message stays set while it is on
    // screen.
    LaunchedEffect(meldung) {
        val m = meldung ?: return@LaunchedEffect
        snackbarHostState.showSnackbar(m)
        register.meldungWeg()
    }

    // Zurück: erst das Seitenmenü zu, dann eine Ebene im Web-Panel höher, erst dann raus.
    BackHandler(menueOffen.value) { menueOffen.value = false }
    // The two handlers have opposite enabled conditions, so exactly one of them takes each back
    // press.
    BackHandler(!menueOffen.value) { if (!webZustand.zurueck()) aufZurueck() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(dot.anzeigeName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Unter 30 % wird der Akku warnfarben.
                        val v = dot.lebt(jetzt)?.akku
                        if (v != null) {
                            Spacer(Modifier.width(6.dp))
                            Text(
                                "$v %",
                                style = MaterialTheme.typography.labelSmall,
                                color = if (v < 30) PdWarn else PdFremd,
                            )
                        }
                        if (imWlan) {
                            Spacer(Modifier.width(6.dp))
                            // The badge uses the same imWlan value that is passed to the menu
                            // content.
                            Badge(containerColor = PdOk) { Text("WLAN") }
                        }
                    }
                },
                navigationIcon = {
                    IconButton(onClick = { if (!webZustand.zurueck()) aufZurueck() }) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                actions = {
                    Box {
                        IconButton(onClick = { menueOffen.value = true }) {
                            Icon(Icons.Filled.MoreVert, contentDescription = "Menü")
                        }
                        // The second argument is the dismiss callback, so tapping outside closes
                        // the menu through the same flag.
                        DropdownMenu(menueOffen.value, { menueOffen.value = false }) {
                            DropdownMenuItem(
                                text = { Text("Schutz einrichten") },
                                onClick = { menueOffen.value = false; schutzDialogOffen.value = true },
                            )
                            // DropdownMenuContent returns a function that is called at once with
                            // the menu's scope as receiver; it gets the flags and launchers so its
                            // items can open the dialogs below or start an export.
                            DropdownMenuContent(
                                zeigeUpdate, imWlan, scope, register, dot, exportInhalt, context,
                                speichernLauncher, menueOffen, neustartOffen, werksresetOffen,
                                werteWahlOffen, liveZustand, netzAusOffen, zurueckspielenOffen,
                                entfernenOffen,
                            )(this)
                        }
                    }
                },
            )
        },
        snackbarHost = { MeldungRand(snackbarHostState) },
        containerColor = PdVoid,
    ) { innen ->
        GeraetScreenBody(innen, register, dot, webZustand, zeigeUpdate)
    }

    // The dialogs come after the Scaffold so they draw above it; each one is closed by setting its
    // own flag to false.
    if (schutzDialogOffen.value) {
        SchutzDialog(register, dot) { schutzDialogOffen.value = false }
    }

    if (neustartOffen.value) {
        Rueckfrage(
            "Gerät neu starten?",
            "Der ${dot.anzeigeName} startet neu und ist etwa 20 Sekunden nicht erreichbar.",
            knopf = "Neu starten",
            aufJa = { scope.launch { geraetNeustarten(register, dot) } },
            aufZu = { neustartOffen.value = false },
        )
    }

    if (werteWahlOffen.value) {
        // Only value names already seen in this device's live data are offered; before any live
        // data the list is empty.
        val gesehen = live[dot.id]?.werte.orEmpty()
        WerteWahl(
            dot = dot,
            alle = gesehen,
            gewaehlt = register.speicher.werte(dot.id),
            // leer = gespeicherte Wahl vergessen, wieder die Vorgabe
            aufSetzen = { namen ->
                register.speicher.setzeWerte(dot.id, namen)
                register.melde(
                    if (namen.isEmpty()) "Wieder die Vorgabe."
                    else "${namen.size} Werte gewählt.",
                )
            },
            aufZu = { werteWahlOffen.value = false },
        )
    }

    if (netzAusOffen.value) {
        Rueckfrage(
            "Eigenes Netz ausschalten?",
            "Das Gerät spannt ab Werk ein eigenes, offenes WLAN auf. Ausschalten schließt diesen " +
                "Weg — das Gerät ist danach nur noch über das Netz erreichbar, in dem es hängt. Es " +
                "startet dabei neu.\n\n" +
                "Achtung: Bist du gerade ÜBER dieses Netz verbunden, ist das Gerät danach für dich " +
                "weg. Dann hilft nur noch der Werksreset am Gerät selbst.",
            knopf = "Ausschalten",
            gefaehrlich = true,
            aufJa = {
                netzAusOffen.value = false
                scope.launch { netzAusschalten(register, dot) }
            },
            aufZu = { netzAusOffen.value = false },
        )
    }

    // Zurückspielen überschreibt die laufenden Modi — ein zweiter Blick vorher darf nicht fehlen.
    if (zurueckspielenOffen.value) {
        Rueckfrage(
            "Einstellungen zurückspielen?",
            "Aus einer Sicherungsdatei kommen die Modi und der Nachtmodus zurück, dazu Helligkeit, " +
                "Ruhezeit, Lautstärke, Seitenwechsel und der Akku-Schalter. Die bisherigen Modi des " +
                "${dot.anzeigeName} werden dabei überschrieben.\n\n" +
                "Nicht enthalten: WLAN-Zugang, Passwörter und Kalibrierungen — die stehen aus gutem " +
                "Grund in keiner Sicherung.",
            knopf = "Datei wählen",
            aufJa = {
                zurueckspielenOffen.value = false
                // Der Dateityp ist egal.
                dateiWaehlenLauncher.launch(arrayOf("application/json", "text/plain", "*/*"))
            },
            aufZu = { zurueckspielenOffen.value = false },
        )
    }

    if (werksresetOffen.value) {
        Rueckfrage(
            "Werkseinstellungen?",
            "Löscht alle Einstellungen des ${dot.anzeigeName}, auch WLAN-Zugang und Kalibrierungen. " +
                "Was genau, steht auf der Geräteseite unter „Werkseinstellungen“. Das lässt sich nicht " +
                "rückgängig machen.",
            knopf = "Zurücksetzen",
            gefaehrlich = true,
            aufJa = { scope.launch { werkseinstellungenZuruecksetzen(register, dot) } },
            aufZu = { werksresetOffen.value = false },
        )
    }

    if (entfernenOffen.value) {
        Rueckfrage(
            "Aus der Liste nehmen?",
            "Entfernt ${dot.anzeigeName} samt hinterlegtem Zugang aus der App. Am Gerät selbst " +
                "ändert sich nichts.",
            knopf = "Entfernen",
            gefaehrlich = true,
            aufJa = { register.entferne(dot.id); aufZurueck() },
            aufZu = { entfernenOffen.value = false },
        )
    }
}

/** Legt den Inhalt im Cache ab und liefert den Pfad, bei einem Fehler null. */
internal fun merkeInhalt(context: Context, inhalt: String): String? =
    runCatching {
        // The fixed file name in cacheDir means each call overwrites the previous content, and any
        // exception while writing gives null instead of a path.
        File(context.cacheDir, "auslieferung.txt").apply { writeText(inhalt) }.absolutePath
    }.getOrNull()
