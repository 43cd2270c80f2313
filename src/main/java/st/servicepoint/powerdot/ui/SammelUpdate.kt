/*
 * Screen that checks each dot in the WLAN for a newer firmware release when it opens, then
 * installs all the updates it found, one after another. A state map keyed by dot id holds each
 * row's Zeile: the launch effect fills it with check results, the button's coroutine overwrites
 * entries with progress and outcome, and ZeileKarte draws whatever a row currently holds. The
 * laeuft and fertig flags block going back and replace the button with a status card, so the run
 * can be started once per visit.
 */
package st.servicepoint.powerdot.ui

import androidx.activity.compose.BackHandler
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Updater

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SammelUpdate(register: Register, aufZurueck: () -> Unit) {
    // ziele below reads this list inside a remember without keys, so the targets are fixed to the
    // devices known at first composition; later emissions of register.geraete do not change them.
    val geraete by register.geraete.collectAsState()
    val scope = rememberCoroutineScope()

    // Nur Dots im WLAN kommen in die Sammelrunde
    val ziele = remember { geraete.filter(Dot::imWlan) }

    // Row state per dot id; as a snapshot state map, writes from the effect and from the update
    // coroutine recompose the affected rows. A missing key means the check has not started yet.
    val zeilen = remember { mutableStateMapOf<String, Zeile>() }
    // True only while the update coroutine runs; it disables the back icon and makes BackHandler
    // swallow system back.
    var laeuft by remember { mutableStateOf(false) }
    // Set once the loop over all pending dots has ended and never reset, so the start button does
    // not return on this visit.
    var fertig by remember { mutableStateOf(false) }

    // Beim Öffnen für jedes Ziel die neueste Fassung prüfen
    LaunchedEffect(Unit) {
        // Keyed on Unit, so it runs once per entry into composition; dots are checked
        // sequentially, each row showing Prueft until its own lookup returns.
        for (dot in ziele) {
            zeilen[dot.id] = Zeile.Prueft
            // Bekannt with a newer release becomes Bereit and keeps the whole lage, whose stand is
            // later passed to the installer; Bekannt without one becomes Aktuell, and the other
            // outcomes become Nichts with a reason.
            zeilen[dot.id] = when (val lage = Updater.lage(register, dot)) {
                is Updater.Lage.Bekannt ->
                    if (lage.vergleich.neuer) Zeile.Bereit(lage)
                    else Zeile.Aktuell(lage.stand.fassung)
                is Updater.Lage.OhneRepo -> Zeile.Nichts("kein Release-Repo hinterlegt")
                is Updater.Lage.Fehler -> Zeile.Nichts(lage.grund)
            }
        }
    }

    // Recomputed on every recomposition, so the count grows as checks finish; with 3 targets of
    // which 2 are Bereit, the button reads "2 aktualisieren".
    val offen = ziele.filter { zeilen[it.id] is Zeile.Bereit }

    // While running, system back stays on this screen and only posts a notice through
    // register.melde.
    BackHandler(enabled = laeuft) {
        register.melde("Der Lauf läuft noch — die Liste zeigt, wo er steht.")
    }

    Scaffold(
        containerColor = PdVoid,
        topBar = {
            TopAppBar(
                title = { Text("Sammel-Update (${ziele.size})") },
                navigationIcon = {
                    IconButton(onClick = aufZurueck, enabled = !laeuft) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = PdVoid,
                    navigationIconContentColor = PdBone,
                    titleContentColor = PdBone,
                ),
            )
        },
    ) { rand ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(rand)
                .verticalScroll(rememberScrollState())
                .padding(12.dp),
        ) {
            if (ziele.isEmpty()) {
                Karte {
                    Text("Kein Dot im WLAN gefunden.", color = PdDim, fontSize = 13.sp)
                }
                // With no targets, only the empty-state card is shown and neither the rows nor the
                // button are composed.
                return@Column
            }

            for (dot in ziele) {
                ZeileKarte(dot, zeilen[dot.id])
                Spacer(Modifier.height(8.dp))
            }

            Spacer(Modifier.height(6.dp))
            // fertig is checked before laeuft; the coroutine clears laeuft and sets fertig
            // together, so the button never reappears after a run.
            when {
                fertig -> Karte {
                    Text("Sammel-Update abgeschlossen.", color = PdGut, fontSize = 13.sp)
                }
                laeuft -> Karte {
                    Text("Update läuft — bitte die App offen lassen.", color = PdDim, fontSize = 13.sp)
                }
                else -> {
                    Button(
                        onClick = {
                            laeuft = true
                            scope.launch {
                                // Iterates the offen list captured by this click, so dots whose
                                // check finishes after the click are not updated in this run.
                                for (dot in offen) {
                                    // Re-reads the row at the moment of its turn and skips the dot
                                    // if it is no longer Bereit.
                                    val bereit = zeilen[dot.id] as? Zeile.Bereit ?: continue
                                    // Each progress step from the installer replaces the row with
                                    // Laeuft; the returned gelungen flag picks the success or
                                    // failure text below.
                                    val gut = Updater.spieleEin(register, dot, bereit.lage.stand) { schritt ->
                                        zeilen[dot.id] = Zeile.Laeuft(schritt)
                                    }.gelungen
                                    zeilen[dot.id] = Zeile.Fertig(
                                        if (gut) "Aktualisiert auf ${bereit.lage.stand.fassung}"
                                        else "Update fehlgeschlagen",
                                        gut,
                                    )
                                }
                                // Reached after every pending dot has been attempted, whether each
                                // one succeeded or failed.
                                laeuft = false
                                fertig = true
                            }
                        },
                        enabled = offen.isNotEmpty(),
                        modifier = Modifier.fillMaxWidth(),
                        shape = PdKnopfForm,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = PdHot,
                            contentColor = PdVoid,
                        ),
                    ) {
                        Text("${offen.size} aktualisieren", fontWeight = FontWeight.SemiBold)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

@Composable
private fun ZeileKarte(dot: Dot, zeile: Zeile?) {
    Karte {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                dot.anzeigeName,
                color = PdBone,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            // The firmware badge appears only when fw is non-null and not blank.
            dot.fw?.takeIf(String::isNotBlank)?.let { fw ->
                Marke("fw $fw")
            }
        }
        Spacer(Modifier.height(8.dp))
        when (val z = zeile) {
            // A dot not yet in the map is treated the same as one being checked and shows the
            // spinner.
            null, Zeile.Prueft -> Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = PdHot,
                )
                Spacer(Modifier.width(8.dp))
                Text("Suche neueste Fassung…", color = PdDim, fontSize = 12.sp)
            }
            is Zeile.Bereit -> Text(
                "Update auf ${z.lage.stand.fassung}",
                color = PdGut,
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
            )
            is Zeile.Aktuell -> Text("Aktuell (${z.tag})", color = PdDim, fontSize = 13.sp)
            is Zeile.Nichts -> Text(z.grund, color = PdDim, fontSize = 12.sp)
            is Zeile.Laeuft -> Column {
                Text(z.schritt.text, color = PdBone, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // Negativer Anteil: Fortschritt unbekannt
                if (z.schritt.anteil < 0f) {
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = PdHot,
                        trackColor = PdHair,
                    )
                } else {
                    Balken(z.schritt.anteil, PdHot)
                    Spacer(Modifier.height(4.dp))
                    // The fraction is scaled to percent before formatting with no decimals, so an
                    // anteil of 0.42 is passed as 42 and shown as a whole number.
                    Text(zahl("%.0f %%", z.schritt.anteil * 100), color = PdDim, fontSize = 11.sp)
                }
            }
            is Zeile.Fertig -> Text(
                z.text,
                color = if (z.gut) PdGut else PdWarn,
                fontSize = 13.sp,
            )
        }
    }
}
