/*
 * Shows the installed and newest known firmware for one Dot and starts one of three install paths:
 * phone upload of the known release, phone upload of a picked file, or a download by the device
 * itself. The screen holds three state values keyed on the Dot's id: stand holds the Lage lookup
 * result, arbeit holds the current Schritt, and ergebnis holds the final text. Every path receives
 * arbeit and ergebnis, and all buttons read laeuft, which is derived from arbeit. All buttons also
 * wait for imWlan, which is recomputed on each register pulse.
 */
package st.servicepoint.powerdot.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import st.servicepoint.powerdot.data.Chip
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Updater
import st.servicepoint.powerdot.net.Updater.Lage
import st.servicepoint.powerdot.net.Updater.Schritt

/**
 * Firmware aktualisieren.
 *
 * Zwei Wege stehen zur Wahl. Über das **Handy** holt die App die Firmware und
 * schiebt sie auf den Dot; das geht auch, wenn der Dot selbst kein Internet hat.
 * Über das **Gerät** lädt der Dot die Datei selbst; dafür braucht er eine eigene
 * Internetverbindung, und der Fortschritt läuft nur auf seinem Display.
 *
 * Beim P4 ist der Weg über das Gerät der bessere: dessen Funkbrücke bleibt beim
 * Hochladen vom Handy in Betrieb und muss 2,8 MB nebenher tragen.
 *
 * Die Übertragung prüft keine Signatur; darum steht unter beiden Wegen ein Hinweis.
 */
@Composable
fun UpdateSeite(register: Register, dot: Dot) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Collecting the pulse as state recomposes the page on every tick, so imWlan is re-evaluated
    // even when nothing else changes.
    val puls by register.puls.collectAsState()
    // A pulse of zero or below counts as not started yet, and the system clock stands in for it.
    val jetzt = if (puls > 0) puls else System.currentTimeMillis()
    val imWlan = dot.imWlan(jetzt)
    // Keying the remember on dot.id drops the lookup result, progress and result text when another
    // Dot is shown, so nothing carries over between devices.
    val stand = remember(dot.id) { mutableStateOf<Lage?>(null) }
    val arbeit = remember(dot.id) { mutableStateOf<Schritt?>(null) }
    val ergebnis = remember(dot.id) { mutableStateOf<String?>(null) }
    // A non-null step is the single signal that an update is running; the back handler and all
    // three buttons read it.
    val laeuft = arbeit.value != null

    // Während ein Update läuft, hält der Zurück-Knopf die Seite fest und gibt nur einen Hinweis.
    BackHandler(enabled = laeuft) {
        // Pressing back only posts a notice; the page stays open until arbeit is empty again.
        register.melde("Das Update läuft — bitte warten, bis es durch ist.")
    }

    // Die Dateiauswahl lässt jeden Dateityp zu; ob es eine passende .bin ist, prüft sie nicht.
    val auswahl = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent(),
        onResult = UriPickedHandler(scope, dot, register, context, ergebnis, arbeit)
    )

    // Den neuesten Stand erfragen, neu bei jedem Gerät und jeder installierten Fassung.
    LaunchedEffect(dot.id, dot.fw) {
        // Clearing first brings back the spinner while the new lookup suspends; without it the old
        // result would show during a firmware change.
        stand.value = null
        // If dot.id or dot.fw changes mid-lookup, LaunchedEffect cancels this block before the
        // stale result can be stored.
        stand.value = Updater.lage(register, dot)
    }

    // The column scrolls because the warning texts and cards can exceed the screen height.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Ueberschrift("Firmware")

        // ── der Stand ────────────────────────────────────────────────
        Karte {
            // A firmware of "1.4.2" shows as "v1.4.2", and a null firmware shows as "unbekannt".
            Zeile("Installiert", dot.fw?.let { "v$it" } ?: "unbekannt")
            // The null branch means the lookup has not returned yet; each Lage variant then gets
            // its own display.
            when (val l = stand.value) {
                null -> {
                    Spacer(Modifier.height(8.dp))
                    Row(verticalAlignment = Alignment.Top) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            color = PdHot,
                            strokeWidth = 2.dp
                        )
                        Spacer(Modifier.width(10.dp))
                        Text("Suche neueste Fassung…", color = PdDim, fontSize = 13.sp)
                    }
                }
                is Lage.OhneRepo -> {
                    Spacer(Modifier.height(8.dp))
                    Text(l.grund, color = PdDim, fontSize = 13.sp)
                }
                is Lage.Fehler -> {
                    Spacer(Modifier.height(8.dp))
                    // A lookup error uses the warning colour, while a missing repository is shown
                    // as neutral information.
                    Text(l.grund, color = PdWarn, fontSize = 13.sp)
                }
                is Lage.Bekannt -> {
                    // A pre-release gets "  (Vorab)" appended, so "1.5.0" becomes "1.5.0
                    // (Vorab)".
                    Zeile("Neueste", l.stand.fassung + if (l.stand.vorab) "  (Vorab)" else "")
                    // When the date is blank, the row is omitted rather than shown empty.
                    if (l.stand.datum.isNotBlank()) Zeile("Veröffentlicht", l.stand.datum)
                    Zeile("Quelle", l.stand.weg.anzeige)
                    Spacer(Modifier.height(10.dp))
                    // Das Gerät vergleicht nur die Fassungsnummer; gleiche Zahl mit anderem
                    // Zusatz spielt es selbst nicht ein. Das darf nicht leise untergehen.
                    if (l.vergleich.neuer) {
                        // neuer is checked before nurSuffix, so if both are set only "Update
                        // verfügbar" appears.
                        Text("Update verfügbar", color = PdGut, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    } else if (l.vergleich.nurSuffix) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Gleiche Fassungsnummer, anderer Zusatz", color = PdWarn, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        Spacer(Modifier.height(4.dp))
                        Text("Das Gerät vergleicht nur die Zahlen und würde hier nicht aktualisieren. Vom Handy aus geht es trotzdem.", color = PdDim, fontSize = 12.sp)
                        }
                    } else {
                        Text("Firmware ist aktuell", color = PdDim, fontSize = 15.sp)
                    }
                }
            }
        }

        // ── Fortschritt + Ergebnis ───────────────────────────────────
        arbeit.value?.let { s ->
            Spacer(Modifier.height(12.dp))
            Karte {
                // The step text comes straight from the running path and replaces the previous one
                // on each update.
                Text(s.text, color = PdBone, fontSize = 14.sp)
                Spacer(Modifier.height(10.dp))
                // Progress text and bar come from the same Schritt, so they always match.
                if (s.anteil < 0f) {
                    // Negativer Anteil: der Fortschritt ist nicht ablesbar.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = PdHot,
                        trackColor = PdHair
                    )
                } else {
                    Balken(anteil = s.anteil, farbe = PdHot)
                    Spacer(Modifier.height(6.dp))
                    // A share of 0.42 is passed as 42.0, and the pattern prints "42 %" with no
                    // decimals; the doubled percent sign is the literal character.
                    Text(zahl("%.0f %%", s.anteil * 100), color = PdDim, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    "Strom nicht trennen. Der Fortschritt läuft auch auf dem Display des Geräts mit.",
                    color = PdDim, fontSize = 11.sp
                )
            }
        }
        // The result card is independent of arbeit, so it can appear alone or next to the progress
        // card.
        ergebnis.value?.let { e ->
            Spacer(Modifier.height(12.dp))
            Karte { Text(e, color = PdDim, fontSize = 12.sp) }
        }

        // ── zwei Wege ────────────────────────────────────────────────
        Spacer(Modifier.height(14.dp))
        // Everything below this heading takes the install action; the cards above only report
        // state.
        Ueberschrift("Einspielen")

        // Vom Handy lohnt sich nur, wenn eine neuere Fassung oder ein anderer Zusatz bekannt ist.
        val bekannt = stand.value as? Lage.Bekannt
        // Example: with Bekannt, neuer false and nurSuffix true, geht is true as long as nothing
        // is running; with any other Lage it is false.
        val geht = !laeuft && bekannt != null && (bekannt.vergleich.neuer || bekannt.vergleich.nurSuffix)

        Karte("Vom Handy übertragen") {
            Text(
                "Die App holt die Firmware über die Verbindung des Handys und schiebt sie auf das Gerät. " +
                    "Funktioniert auch, wenn der Dot selbst kein Internet hat.",
                color = PdDim, fontSize = 12.sp
            )
            // The P4 note appears only for that chip and only on the phone path.
            if (dot.produkt.chip == Chip.P4) {
                Spacer(Modifier.height(8.dp))
                Text(
                    "Beim ${dot.produkt.modellName} ist der andere Weg der bessere: seine Funkbrücke bleibt beim " +
                        "Hochladen in Betrieb und muss 2,8 MB nebenher tragen. Nimm ihn nur, wenn das Gerät selbst kein " +
                        "Internet hat.",
                    color = PdWarn, fontSize = 12.sp
                )
            }
            Spacer(Modifier.height(12.dp))
            // The click uses the Bekannt captured at this composition; when bekannt is null the
            // click does nothing, and geht keeps the button disabled then anyway.
            Button(
                onClick = { bekannt?.let { s -> scope.launch { UpdateRun(register, dot, s, ergebnis, arbeit).run() } } },
                enabled = geht && imWlan,
                shape = PdKnopfForm,
                colors = ButtonDefaults.buttonColors(containerColor = PdHot, contentColor = PdVoid)
            ) { Text("Vom Handy übertragen") }
            Spacer(Modifier.height(8.dp))
            // Choosing a file does not depend on the lookup, so it stays available even when the
            // newest release is unknown or already installed.
            OutlinedButton(
                onClick = { auswahl.launch("*/*") },
                modifier = Modifier.fillMaxWidth(),
                enabled = !laeuft && imWlan,
                shape = PdKnopfForm,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = PdBone),
                border = BorderStroke(1.dp, PdUmriss)
            ) { Text("Datei wählen") }
        }

        Spacer(Modifier.height(10.dp))

        // This card either explains that the path is unavailable or offers it, depending on
        // hatOnlineUpdate.
        Karte("Gerät lädt selbst") {
            // Ohne hinterlegte Bezugsquelle bieten wir diesen Weg nicht an.
            if (!dot.produkt.hatOnlineUpdate) {
                // A blank model name falls back to "dieses Gerät" so the sentence still reads
                // correctly.
                Text(
                    "Für den ${dot.modell.ifBlank { "dieses Gerät" }} " +
                        "ist in der Firmware keine Bezugsquelle hinterlegt — dieser Weg steht nicht zur Verfügung. " +
                        "Über das Handy geht es trotzdem.",
                    color = PdDim, fontSize = 12.sp
                )
            } else {
                Text(
                    "Der Dot lädt die Firmware selbst von firmware-quelle.example, ersatzweise von GitHub. Dafür braucht er " +
                        "eine eigene Internetverbindung. Der Fortschritt läuft nur auf seinem Display — die App wartet solange.",
                    color = PdDim, fontSize = 12.sp
                )
                Spacer(Modifier.height(12.dp))
                // The job runs in the composition's scope and is cancelled when the page leaves
                // composition; the back handler keeps it from being closed by back during a run.
                OutlinedButton(
                    onClick = { scope.launch { GeraetFirmwareUpdate(register, dot, ergebnis, arbeit).run() } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !laeuft && imWlan,
                    shape = PdKnopfForm,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = PdBone),
                    border = BorderStroke(1.dp, PdUmriss)
                ) { Text("Vom Gerät herunterladen") }
            }
        }

        Spacer(Modifier.height(14.dp))
        // The signature note is not tied to any branch, so it appears under both paths.
        Text(
            "Die Übertragung prüft keine Signatur — die Firmware kennt keine. Spiel nur .bin-Dateien ein, die du " +
                "selbst gebaut oder aus dem eigenen Release geladen hast.",
            color = PdDim, fontSize = 11.sp
        )
        // The closing gap keeps the last note clear of the screen edge when scrolled to the
        // bottom.
        Spacer(Modifier.height(24.dp))
    }
}
