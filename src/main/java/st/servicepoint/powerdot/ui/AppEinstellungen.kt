/*
 * A Compose settings screen with two persisted switches, an explanatory card and an about card.
 * Each switch keeps a remembered copy of a flag from register.speicher; a toggle updates that copy
 * so the switch redraws, then writes the new value back to storage. The about card shows how many
 * devices register.geraete holds and a link that opens a browser; if that fails, it reports
 * through register.melde. Schalter is the shared, stateless row that lays out both switches.
 */
package st.servicepoint.powerdot.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import st.servicepoint.powerdot.find.Register

/**
 * The opt-in is needed because Material3 marks TopAppBar as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppEinstellungen(register: Register, aufZurueck: () -> Unit) {
    // The context is read here because a CompositionLocal can only be read during composition, not
    // inside the click lambda below.
    val kontext = LocalContext.current
    // remember has no keys, so storage is read only on first composition and later changes made
    // elsewhere are not picked up while the screen stays shown.
    var sperre by remember { mutableStateOf(register.speicher.appSperre) }
    var vorab by remember { mutableStateOf(register.speicher.vorabFassungen) }

    // Scaffold passes the bar insets as rand. The content applies them before verticalScroll so
    // nothing scrolls under the top bar, and the 12dp padding comes after it so that padding
    // scrolls with the content.
    Scaffold(
        containerColor = PdVoid,
        topBar = {
            TopAppBar(
                title = {
                    Text("EINSTELLUNGEN", style = TextStyle(letterSpacing = 1.8.sp))
                },
                navigationIcon = {
                    IconButton(onClick = aufZurueck) {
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
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(rand)
                    .verticalScroll(rememberScrollState())
                    .padding(12.dp),
        ) {
            Ueberschrift("Zugriff")
            Karte {
                // The trailing lambda is onCheckedChange, called with the switch's new state.
                Schalter(
                    titel = "App sperren",
                    beschreibung =
                        "Beim Öffnen Fingerabdruck oder Bildschirmsperre verlangen. Schützt die hinterlegten Gerätezugänge, wenn das Handy in fremde Hände gerät.",
                    an = sperre,
                ) {
                    // The local state must change too, because the Switch only shows `an`; writing
                    // to storage alone would leave the switch visually stuck until the screen is
                    // recreated.
                    sperre = it
                    register.speicher.appSperre = it
                }
            }
            Spacer(Modifier.height(10.dp))
            // This card only shows text and changes no settings.
            Karte(titel = "Was ein Gerätepasswort heute leistet") {
                Text(
                    "Über WLAN lassen sich PowerDot, PowerDot Air, AquaDot und die View 700 " +
                        "weder sperren noch zurücksetzen — das können nur die Knöpfe am Gerät selbst " +
                        "oder die verschlüsselte Server-Verbindung, die diese App nicht nutzt. Was eine " +
                        "hinterlegte Geräte-PIN heute bringt: Das Pult ruft sie ins Ohr, wenn es sich " +
                        "selbst hinter seiner Sperre versteckt. Und wer für einen späteren Zugang " +
                        "(einen neuen Zauberl, die Server-Verbindung) die PIN kennen muss, sieht sie " +
                        "hier wieder, bevor der Serverpilot auf musterwerk.example.",
                )
            }

            Spacer(Modifier.height(14.dp))
            Ueberschrift("Updates")
            Karte {
                // Same pattern as the lock switch: local state for the UI, then the stored flag.
                Schalter(
                    titel = "Vorabfassungen anzeigen",
                    beschreibung =
                        "Auch Releases mit beta/alpha/rc im Namen als Update anbieten. " +
                            "Gilt nur für den Rückfall auf GitHub — musterwerk.example führt bewusst " +
                            "nur den Kanal „stabil“, und die Geräte fragen fest danach.",
                    an = vorab,
                ) {
                    vorab = it
                    register.speicher.vorabFassungen = it
                }
            }

            Spacer(Modifier.height(14.dp))
            Karte(titel = "Über") {
                Zeile("App", "DotPilot 3.0.0")
                Zeile("Hersteller", "Musterwerk")
                // The count is the size of register.geraete.value at the moment this composes,
                // shown as text; an empty list shows 0.
                Zeile("Geräte in der Liste", register.geraete.value.size.toString())
                Spacer(Modifier.height(8.dp))
                Text(
                    "Companion-App für PowerDot 146, PowerDot Air, AquaDot und PowerDot View 700. " +
                        "Findet und bedient sie ausschließlich über WLAN; nach außen geht nur die " +
                        "Frage nach neuer Firmware — an musterwerk.example, ersatzweise an GitHub.",
                    color = PdDim,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(14.dp))
                // clickable comes before padding in the chain, so the tap area includes the 4dp
                // vertical padding.
                Text(
                    "musterwerk.example",
                    color = PdHot,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Medium,
                    modifier =
                        Modifier.clickable {
                            // ACTION_VIEW throws when no app can handle the URI. Catching
                            // Throwable keeps the screen from crashing, and the user sees a
                            // message instead.
                            try {
                                kontext.startActivity(
                                    Intent(
                                        Intent.ACTION_VIEW,
                                        Uri.parse("https://musterwerk.example"),
                                    ),
                                )
                            } catch (_: Throwable) {
                                register.melde("Kein Browser gefunden.")
                            }
                        }.padding(vertical = 4.dp),
                )
                // A 1dp box acts as the link's underline; its width is fixed at 112dp and does not
                // follow the text width.
                Box(Modifier.padding(top = 1.dp).width(112.dp).height(1.dp).background(PdHot))
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Schalter holds no state of its own. It shows `an` and passes each toggle to onCheckedChange, so
 * the caller must update `an` for the switch to move.
 */
@Composable
private fun Schalter(
    titel: String,
    beschreibung: String,
    an: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the space the switch leaves, so long descriptions wrap
        // instead of pushing the switch off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(titel, color = PdBone, fontSize = 14.sp)
            Spacer(Modifier.height(3.dp))
            Text(beschreibung, color = PdDim, fontSize = 12.sp)
        }
        Spacer(Modifier.width(12.dp))
        // Only the checked colours are overridden; the unchecked look keeps the SwitchDefaults
        // values.
        Switch(
            checked = an,
            onCheckedChange = onCheckedChange,
            colors =
                SwitchDefaults.colors(
                    checkedThumbColor = PdVoid,
                    checkedTrackColor = PdHot,
                ),
        )
    }
}
