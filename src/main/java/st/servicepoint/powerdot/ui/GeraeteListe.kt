/*
 * Renders the main device list screen from the flows of a Register, which holds the found Dots,
 * their live data, the search flag, a pending message and a pulse time. Each Dot becomes a card
 * whose reachability is judged against the pulse time, and whose shown values are narrowed to
 * those chosen in the Speicher. The menu, the manual-entry dialog and the value picker are driven
 * by local flags that the screen and GeraeteListeMenu share as MutableState objects.
 * Pull-to-refresh and the empty-list button both start the same network search.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.data.Speicher
import st.servicepoint.powerdot.find.Register

/**
 * Screen entry point: collects the Register flows as Compose state and hands navigation back to
 * the caller through the three callbacks; cards and menu entries act on the register directly.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GeraeteListe(
    register: Register,
    aufGeraet: (Dot) -> Unit,
    aufEinstellungen: () -> Unit,
    aufSammelUpdate: () -> Unit,
) {
    // The device list and pulse are kept as State objects as well as delegated values, so the
    // title and menu can receive the State itself and read its value inside their own composition.
    val geraeteZustand = register.geraete.collectAsState()
    val geraete by geraeteZustand
    val live by register.live.collectAsState()
    val suchLaeuft by register.sucheLaeuft.collectAsState()
    val meldung by register.meldung.collectAsState()
    val pulsZustand = register.puls.collectAsState()
    val puls by pulsZustand
    val kachel = remember { SnackbarHostState() }

    // Menu and manual-entry flags are plain MutableState holders so GeraeteListeMenu can close the
    // menu or open the dialog by writing to the same objects this screen reads.
    val menueZustand = remember { mutableStateOf(false) }
    var menueOffen by menueZustand
    val handZustand = remember { mutableStateOf(false) }
    var handEingabe by handZustand
    // Holds the Dot whose value picker is open; null means no picker, and a long press on a card
    // sets it.
    var werteFuer by remember { mutableStateOf<Dot?>(null) }

    // Keyed on the message, so a new message restarts the effect; showSnackbar suspends until the
    // snackbar is gone, and only then is the message cleared in the register. A null message does
    // nothing.
    LaunchedEffect(meldung) {
        meldung?.let {
            kachel.showSnackbar(it)
            register.meldungWeg()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { GeraeteListeTitle(geraeteZustand, puls) },
                actions = {
                    Box {
                        // Opening sets the flag; the menu closes either on dismiss or because each
                        // menu item resets the same flag before acting.
                        IconButton({ menueOffen = true }, content = geraeteListeIcon)
                        DropdownMenu(
                            expanded = menueOffen,
                            onDismissRequest = { menueOffen = false },
                            modifier = Modifier.background(PdInset),
                        ) {
                            GeraeteListeMenu(
                                register, aufSammelUpdate, aufEinstellungen,
                                menueZustand, handZustand, geraeteZustand, pulsZustand,
                            )
                        }
                    }
                },
            )
        },
        snackbarHost = { MeldungRand(kachel) },
        containerColor = PdVoid,
    ) { rand ->
        PullToRefreshBox(
            isRefreshing = suchLaeuft,
            onRefresh = { register.netzDurchsuchen() },
            modifier = Modifier
                .padding(rand)
                .fillMaxSize(),
        ) {
            // With no devices the empty-state view replaces the list; its search button calls the
            // same netzDurchsuchen as pulling down.
            if (geraete.isEmpty()) {
                LeereListe(
                    Modifier.fillMaxSize(),
                    laeuft = suchLaeuft,
                    aufSuche = { register.netzDurchsuchen() },
                    aufHand = { handEingabe = true },
                )
            } else {
                // The bottom content padding leaves free space below the trailing hint line.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 14.dp, top = 8.dp, end = 14.dp, bottom = 110.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Items are keyed by Dot id, so cards keep their identity when the list
                    // changes order; two Dots with the same id would make LazyColumn throw.
                    items(geraete, key = { it.id }) { dot ->
                        // Der Puls gibt die Zeit vor, nach der jede Karte
                        // ihre Erreichbarkeit neu bewertet.
                        val zeit = puls.coerceAtLeast(0L).let {
                            // Negative pulses are clamped to 0, and 0 falls back to the wall
                            // clock; e.g. puls = -5 becomes 0 and then System.currentTimeMillis(),
                            // while puls = 1700 is used as is.
                            if (it > 0) it else System.currentTimeMillis()
                        }
                        // live may be null when no live data exists for this id; the chosen values
                        // come from the Speicher on every composition, and the diamond button
                        // stores the negated saved flag.
                        GeraetKarte(
                            zeit = zeit,
                            dot = dot,
                            live = live[dot.id],
                            gewaehlteWerte = register.speicher.werte(dot.id),
                            aufGeraet = { aufGeraet(dot) },
                            aufLang = { werteFuer = dot },
                            aufMerken = { register.speichere(dot.id, !dot.gespeichert) },
                        )
                    }
                    // A single trailing item after all cards, explaining the pull and long-press
                    // gestures.
                    item {
                        Text(
                            "  gezogen: neu suchen  ·  lang auf ein Gerät: Werte wählen",
                            modifier = Modifier.padding(top = 8.dp),
                            color = PdMute, fontSize = 11.sp, fontFamily = PdMono,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }

    // The dialog stays shown while the flag is true; its close callback resets it.
    if (handEingabe) HandEingabe(register) { handEingabe = false }
    werteFuer?.let { dot ->
        val werte = live[dot.id]?.werte ?: emptyList()
        // Setting an empty selection reports a return to the default; otherwise the count is
        // reported, e.g. three names give "3 Werte gewählt.".
        WerteWahl(
            dot, werte, register.speicher.werte(dot.id),
            aufSetzen = {
                register.speicher.setzeWerte(dot.id, it)
                register.melde(
                    if (it.isEmpty()) "Wieder die Vorgabe."
                    else "${it.size} Werte gewählt."
                )
            },
            aufZu = { werteFuer = null },
        )
    }
}

/** Titel der Liste mit der Zahl der Dots; der Puls zeigt sich als ♡. */
@Composable
internal fun GeraeteListeTitle(geraete: State<List<Dot>>, puls: Long = 0L) {
    // The count reads the State directly, so it follows every list update; with the default puls
    // of 0 no heart is appended.
    Column {
        Text("powerdot")
        Text(
            "${geraete.value.size} Dots" + if (puls > 0L) "  ♡" else "",
            fontSize = 11.sp,
            color = PdDim,
            fontFamily = PdMono,
        )
    }
}

/** Der ⋮-Knopf des Listenmenüs. */
internal val geraeteListeIcon: @Composable () -> Unit = {
    Text("⋮", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = PdBone)
}

/** Die Einträge des Listenmenüs; jeder schließt zuerst das Menü. */
@Suppress("UNUSED_PARAMETER")
@Composable
internal fun GeraeteListeMenu(
    register: Register,
    aufSammelUpdate: () -> Unit,
    aufEinstellungen: () -> Unit,
    menueOffen: MutableState<Boolean>,
    handEingabe: MutableState<Boolean>,
    geraete: State<List<Dot>>,
    puls: State<Long>,
) {
    // Disabled while the device list is empty; each entry first writes false to the shared menu
    // flag and then runs its action.
    DropdownMenuItem(
        text = { Text("Sammel-Update", color = PdBone) },
        leadingIcon = { WerkzeugIcon() },
        enabled = geraete.value.isNotEmpty(),
        onClick = { menueOffen.value = false; aufSammelUpdate() },
    )
    DropdownMenuItem(
        text = { Text("Einstellungen", color = PdBone) },
        leadingIcon = {
            Icon(Icons.Default.Settings, null, tint = PdAsh)
        },
        onClick = { menueOffen.value = false; aufEinstellungen() },
    )
    // Opens the manual-entry dialog by setting the flag that GeraeteListe reads to show
    // HandEingabe.
    DropdownMenuItem(
        text = { Text("Dot von Hand hinzufügen", color = PdBone) },
        leadingIcon = {
            Icon(Icons.Default.Add, null, tint = PdAsh)
        },
        onClick = { menueOffen.value = false; handEingabe.value = true },
    )
}

/**
 * One device card: reachability is decided once from dot.imWlan at the given time and then drives
 * the lamp colour, image opacity, status line and whether the card reacts to taps and long
 * presses.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun GeraetKarte(
    zeit: Long,
    dot: Dot,
    live: Live?,
    gewaehlteWerte: List<String>,
    aufGeraet: () -> Unit,
    aufLang: () -> Unit,
    aufMerken: () -> Unit,
) {
    // A zeit of 0 or less falls back to the current clock, the same rule the list applies to the
    // pulse.
    val imWlan = dot.imWlan(if (zeit > 0) zeit else System.currentTimeMillis())
    val farbe = if (imWlan) PdGut else PdUmriss
    Surface(
        color = Color.Transparent,
        shape = RectangleShape,
        border = BorderStroke(1.dp, PdHair),
        modifier = Modifier
            .fillMaxWidth()
            .combinedClickable(
                onClick = aufGeraet,
                onLongClick = aufLang,
                onLongClickLabel = "Werte auswählen",
                enabled = imWlan || dot.gespeichert,
            ),
    ) {
        Column(Modifier.padding(14.dp)) {
            // Kopf: Bild, Lampe, Name, Merken
            Row(verticalAlignment = Alignment.Top) {
                // The product image drops to 45 percent opacity when the Dot is unreachable.
                Geraetebild(
                    produkt = dot.produkt,
                    modifier = Modifier
                        .size(46.dp)
                        .alpha(if (imWlan) 1f else 0.45f),
                )
                Spacer(Modifier.width(13.dp))
                // This column takes all width left after the image and its spacer.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Punkt(farbe = farbe, groesse = 9)
                        Spacer(Modifier.width(9.dp))
                        // The name's weight pushes the lock and diamond to the row's end; long
                        // names are cut with an ellipsis on one line.
                        Text(
                            dot.anzeigeName,
                            color = PdBone,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.weight(1f),
                        )
                        // The lock and its spacer appear only for protected Dots.
                        if (dot.geschuetzt) {
                            Icon(
                                Icons.Default.Lock, "geschützt",
                                Modifier.size(15.dp), tint = PdWarn,
                            )
                            Spacer(Modifier.width(6.dp))
                        }
                        // Merken
                        IconButton(
                            onClick = aufMerken,
                            modifier = Modifier.size(30.dp),
                            content = {
                                Text(
                                    if (dot.gespeichert) "◆" else "◇",
                                    color = if (dot.gespeichert) PdHot else PdMute,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            },
                        )
                    }
                    Spacer(Modifier.height(7.dp))

                    // Statuszeile
                    Statuszeile(dot, imWlan, live)
                }
            }

            // The value rows appear only when live data exists; Speicher.sichtbar narrows the live
            // values using the names chosen for this Dot.
            if (live != null) {
                // Nur die gewaehlten Werte zeigen
                val zeige = Speicher.sichtbar(live.werte, gewaehlteWerte)
                Werkzeilen(zeige)
            }
        }
    }
}

@Composable
private fun Statuszeile(dot: Dot, imNetz: Boolean, live: Live?) {
    // Pieces appear left to right: model if not blank, firmware if present and not blank, then
    // either the host (or "WLAN" when the host is null) or the unreachable label, and finally the
    // own-network tag.
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (dot.modell.isNotBlank()) {
            // weight with fill = false lets the model shrink and ellipsize when space runs out
            // without stretching to fill the row.
            Stueck(dot.modell, PdHot, Modifier.weight(1f, fill = false))
            Spacer(Modifier.width(10.dp))
        }
        dot.fw?.takeIf { it.isNotBlank() }?.let {
            Stueck("fw $it", PdFaint)
            Spacer(Modifier.width(10.dp))
        }
        if (imNetz) {
            Stueck(dot.host ?: "WLAN", PdGut)
        } else {
            Stueck("nicht erreichbar", PdDim)
        }
        // Shown only when live data exists and reports its own network running; a null live hides
        // it.
        if (live?.eigenesNetzLaeuft == true) {
            Spacer(Modifier.width(10.dp))
            Stueck("eigenes Netz", PdWarn)
        }
    }
}

@Composable
private fun Stueck(text: String, farbe: Color, modifier: Modifier = Modifier) {
    // Every piece is uppercased and held to one line with an ellipsis.
    Text(
        text.uppercase(), modifier = modifier, color = farbe, fontSize = 9.sp,
        fontFamily = PdMono, letterSpacing = 0.1.em,
        maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

/**
 * Empty state with search hints, a search button and a manual-entry button, both wired to
 * callbacks from GeraeteListe.
 */
@Composable
fun LeereListe(
    modifier: Modifier,
    laeuft: Boolean,
    aufSuche: () -> Unit,
    aufHand: () -> Unit,
) {
    Column(
        modifier = modifier.padding(28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Noch kein Gerät gefunden",
            color = PdBone, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        )
        Spacer(Modifier.height(10.dp))
        Text(
            "Die App sucht im WLAN: über mDNS (_powerdot._tcp) und über den " +
                "UDP-Rundruf auf Port 3141. Findet sie nichts:",
            color = PdDim, fontSize = 13.sp,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            "• Handy und Dot im selben WLAN?\n" +
                "• Am eigenen Netz des Dots hängen? Dann liegt er meist auf 192.168.4.1 " +
                "(bei Adresskollision 192.168.5.1 bis 192.168.12.1).\n" +
                "• Manche Router blockieren mDNS — dann hilft „Netz durchsuchen“.",
            color = PdDim, fontSize = 13.sp,
        )
        Spacer(Modifier.height(22.dp))
        // The search button is disabled while a search runs, so a second search cannot start from
        // here.
        Button(
            onClick = aufSuche, enabled = !laeuft,
            shape = PdKnopfForm,
        ) {
            // During a search a small spinner is placed before the label inside the button.
            if (laeuft) {
                CircularProgressIndicator(
                    Modifier.size(16.dp), color = PdVoid, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
            }
            Text("Netz durchsuchen")
        }
        Spacer(Modifier.height(8.dp))
        // Opens the same manual-entry dialog as the menu entry, through the aufHand callback.
        OutlinedButton(
            onClick = aufHand, shape = PdKnopfForm,
            border = BorderStroke(1.dp, PdUmriss),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = PdBone),
        ) { Text("Dot von Hand hinzufügen") }
    }
}
