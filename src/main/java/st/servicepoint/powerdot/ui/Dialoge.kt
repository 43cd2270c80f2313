/*
 * Four Material 3 alert dialogs in the app's palette: entering a Dot address by hand, storing
 * access data for a Dot, choosing which live values a Dot shows, and a generic confirmation. Every
 * dialog closes itself only by calling the caller's aufZu, so the caller decides whether it is
 * shown. HandEingabe passes its state holders to handEingabeSuche inside a coroutine, so the
 * search can write the text, the running flag and the error message. SchutzDialog reads and writes
 * access data through Register, while WerteWahl returns its result only through aufSetzen.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.LiveWert
import st.servicepoint.powerdot.data.Speicher
import st.servicepoint.powerdot.find.Register

/**
 * Dialog for adding a Dot by address. The confirm button starts an asynchronous check, and the
 * dialog cannot be dismissed while that check runs.
 */
@Composable
fun HandEingabe(register: Register, aufZu: () -> Unit) {
    // The MutableState holders are kept as their own values next to the delegated variables
    // because handEingabeSuche receives the holders themselves. It writes through them after the
    // coroutine resumes, and the delegates here read the same objects.
    val textZustand = remember { mutableStateOf("") }
    var text by textZustand
    val laeuftZustand = remember { mutableStateOf(false) }
    var laeuft by laeuftZustand
    // Leer heißt: kein Fehler.
    val fehlerZustand = remember { mutableStateOf("") }
    var fehler by fehlerZustand
    // The scope belongs to this composition, so if the dialog leaves the composition, a search
    // that is still running is cancelled with it.
    val bereich = rememberCoroutineScope()
    AlertDialog(
        // Solange die Prüfung läuft, bleibt der Dialog offen.
        onDismissRequest = { if (!laeuft) aufZu() },
        confirmButton = {
            TextButton(
                onClick = {
                    laeuft = true
                    // Until the search returns, laeuft keeps the dialog open and disables both
                    // buttons, so a second check cannot start. On failure the dialog stays open
                    // with the message under the field, so the address can be corrected without
                    // retyping it.
                    bereich.launch { handEingabeSuche(register, aufZu, textZustand, laeuftZustand, fehlerZustand) }
                },
                enabled = !laeuft && text.isNotBlank(),
            ) { PDText(if (laeuft) "PRÜFE …" else "HINZUFÜGEN") }
        },
        dismissButton = {
            TextButton(onClick = aufZu, enabled = !laeuft) { PDText("ABBRECHEN", color = PdDim) }
        },
        title = { Text("Dot von Hand eintragen", color = PdBone) },
        text = {
            Column {
                Text(
                    "IP-Adresse oder Name im Netz. Hängt das Telefon am eigenen Netz des Dots, ist es meist 192.168.4.1 — bei einer Adresskollision wandert es auf 192.168.5.1 und weiter bis 192.168.12.1.",
                    color = PdDim,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                // Every edit clears the error, so the red border and the message below disappear
                // as soon as the address is changed.
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        fehler = ""
                    },
                    modifier = Modifier.fillMaxWidth(),
                    textStyle = PdKennung.copy(color = PdBone, fontSize = 14.sp),
                    label = { Text("ADRESSE") },
                    placeholder = { Text("192.168.4.1") },
                    isError = fehler.isNotEmpty(),
                    singleLine = true,
                    shape = PdKnopfForm,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        errorContainerColor = Color.Transparent,
                        cursorColor = PdHot,
                        focusedBorderColor = PdHot,
                        unfocusedBorderColor = PdUmriss,
                        errorBorderColor = PdWarn,
                        focusedLabelColor = PdHot,
                        unfocusedLabelColor = PdFaint,
                    ),
                )
                // The error line is only composed when a message is present. An empty string
                // therefore takes up no space at all.
                if (fehler.isNotEmpty()) {
                    Spacer(Modifier.height(6.dp))
                    Text(fehler, color = PdWarn, fontSize = 12.sp)
                }
            }
        },
        containerColor = PdVoid2,
    )
}

/**
 * Dialog for the user name and password of one Dot. Confirming stores them through Register and
 * reports the outcome through register.melde, whether it succeeded or not.
 */
@Composable
fun SchutzDialog(register: Register, dot: Dot, aufZu: () -> Unit) {
    // remember has no key here, so the stored access data is read once each time the dialog enters
    // the composition, not on every recomposition.
    val bestehend = remember { register.schutzDaten(dot.id) }
    // With nothing stored, the field starts at "powerdot". On save, a blank name is also replaced
    // by "powerdot", so an empty name is never handed to setzeSchutz.
    var benutzer by remember { mutableStateOf(bestehend?.first ?: "powerdot") }
    var passwort by remember { mutableStateOf(bestehend?.second ?: "") }
    AlertDialog(
        onDismissRequest = aufZu,
        confirmButton = {
            TextButton(onClick = {
                val gespeichert = register.setzeSchutz(dot.id, benutzer.ifBlank { "powerdot" }, passwort)
                register.melde(
                    when {
                        // Order matters here: a failed save is reported first. Only if the save
                        // worked does a blank password produce "Zugang entfernt.". For example,
                        // gespeichert true with passwort "" reports removal, and gespeichert false
                        // reports the keystore error whatever the password is.
                        !gespeichert -> "Der Schlüsselspeicher des Handys hat das Passwort nicht angenommen."
                        passwort.isBlank() -> "Zugang entfernt."
                        else -> "Zugang gespeichert."
                    },
                )
                aufZu()
            }) { PDText("PASSWORT SPEICHERN") }
        },
        dismissButton = { TextButton(onClick = aufZu) { PDText("ABBRECHEN", color = PdDim) } },
        title = { Text("Zugang für ${dot.anzeigeName}", color = PdBone) },
        text = {
            Column {
                Text(
                    "Das Passwort legt die App verschlüsselt im Android-Schlüsselspeicher ab und schickt es bei jeder Anfrage mit — auch in der eingebauten Weboberfläche.",
                    color = PdDim,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    "Wichtig: Die Firmware verlangt heute noch keine Anmeldung. Bis der Geräteteil eingebaut ist, hält dieses Passwort niemanden auf, der im selben Netz ist.",
                    color = PdWarn,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(14.dp))
                OutlinedTextField(
                    value = benutzer,
                    onValueChange = { benutzer = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("TEILNEHMER") },
                    singleLine = true,
                )
                Spacer(Modifier.height(8.dp))
                // The password is masked on screen, and the keyboard is switched to password mode.
                OutlinedTextField(
                    value = passwort,
                    onValueChange = { passwort = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("PASSWORT") },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    singleLine = true,
                )
            }
        },
        containerColor = PdVoid2,
    )
}

/**
 * Dialog for choosing and ordering the live values of one Dot. The selection stays local until
 * ÜBERNEHMEN passes it to aufSetzen; STANDARD passes an empty list instead.
 */
@Composable
fun WerteWahl(
    dot: Dot,
    alle: List<LiveWert>,
    gewaehlt: List<String>,
    aufSetzen: (List<String>) -> Unit,
    aufZu: () -> Unit,
) {
    // Keyed on dot.id, so the local selection starts again from gewaehlt when the dialog opens for
    // another Dot. If gewaehlt changes while the Dot stays the same, the edited selection is kept.
    var wahl by remember(dot.id) { mutableStateOf(gewaehlt) }

    AlertDialog(
        onDismissRequest = aufZu,
        confirmButton = {
            TextButton(
                onClick = {
                    aufSetzen(wahl)
                    aufZu()
                },
                shape = PdKnopfForm,
            ) { PDText("ÜBERNEHMEN") }
        },
        dismissButton = {
            // Leere Auswahl: das Gerät zeigt seine eigene Standardliste.
            TextButton(onClick = { aufSetzen(emptyList()); aufZu() }, shape = PdKnopfForm) {
                Text("STANDARD", color = PdDim)
            }
        },
        title = { Text("Werte für ${dot.anzeigeName}", color = PdBone) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(
                    if (wahl.isEmpty()) {
                        "Ohne Auswahl stehen die ersten 3 in der Liste, die das Gerät selbst auch zeigt."
                    } else {
                        "${wahl.size} gewählt, höchstens 9. Je 3 nebeneinander, dann eine neue Reihe. " +
                            "Die Reihenfolge ist die, in der du tippst."
                    },
                    color = PdDim,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.height(12.dp))
                // With no values delivered, only this warning is shown. The loop below then draws
                // no rows.
                if (alle.isEmpty()) {
                    Text(
                        "Das Gerät hat gerade keine Werte geliefert.",
                        color = PdWarn,
                        fontSize = 12.sp,
                    )
                }
                for (wert in alle) {
                    // nummer is the value's position in the selection, or -1 if it is not chosen.
                    // It is shown 1-based, so the first value tapped displays "1".
                    val nummer = wahl.indexOf(wert.name)
                    val an = nummer >= 0
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Tapping toggles a value. A chosen value is removed, and the
                                // numbers after it move up by one. A new value is appended at the
                                // end. When the selection already holds Speicher.HOECHSTENS
                                // entries, the oldest (first) one is dropped before appending. For
                                // example, a full list [a, b, …, i] followed by a tap on j becomes
                                // [b, …, i, j].
                                wahl = when {
                                    an -> wahl - wert.name
                                    wahl.size >= Speicher.HOECHSTENS -> wahl.drop(1) + wert.name
                                    else -> wahl + wert.name
                                }
                            }
                            .padding(vertical = 9.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Fixed 20 dp slot, so the names line up whether the slot shows a rank
                        // number or the small outline dot.
                        Box(Modifier.size(20.dp), contentAlignment = Alignment.Center) {
                            if (an) {
                                Text("${nummer + 1}", color = PdHot, fontSize = 11.sp, fontFamily = PdMono)
                            } else {
                                Punkt(PdUmriss, 6)
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(
                            wert.name,
                            modifier = Modifier.weight(1f),
                            color = if (an) PdBone else PdDim,
                            fontSize = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                        Spacer(Modifier.width(10.dp))
                        // Hidden values are drawn in the faint colour instead of their own colour,
                        // and a note is added below the row.
                        Text(
                            wert.formatiert(),
                            color = if (wert.versteckt) PdFaint else Color(wert.farbe),
                            fontSize = 11.sp,
                            fontFamily = PdMono,
                        )
                    }
                    if (wert.versteckt) {
                        Text(
                            "vom Gerät ausgeblendet",
                            modifier = Modifier.padding(start = 32.dp, bottom = 4.dp),
                            color = PdFaint,
                            fontSize = 10.sp,
                        )
                    }
                }
            }
        },
        containerColor = PdVoid2,
    )
}

/**
 * Generic confirmation dialog. The confirm button calls aufJa first and then aufZu, so the action
 * runs before the dialog closes. Cancelling or dismissing calls only aufZu.
 */
@Composable
fun Rueckfrage(
    titel: String,
    text: String,
    knopf: String,
    gefaehrlich: Boolean = false,
    aufJa: () -> Unit,
    aufZu: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = aufZu,
        confirmButton = {
            TextButton(
                onClick = {
                    aufJa()
                    aufZu()
                },
                shape = PdKnopfForm,
                border = if (gefaehrlich) BorderStroke(1.dp, PdWarn) else null,
            ) { PDText(knopf, color = if (gefaehrlich) PdWarn else PdHot) }
        },
        dismissButton = { TextButton(onClick = aufZu) { PDText("ABBRECHEN", color = PdDim) } },
        title = { Text(titel, color = PdBone) },
        text = { Text(text, color = PdDim, fontSize = 13.sp) },
        containerColor = PdVoid2,
    )
}
