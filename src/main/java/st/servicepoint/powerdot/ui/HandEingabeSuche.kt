package st.servicepoint.powerdot.ui

import androidx.compose.runtime.MutableState
import st.servicepoint.powerdot.find.Register

// Sucht ein Geraet unter der eingegebenen Adresse; bei Erfolg Meldung und Dialog schliessen,
// sonst Fehlertext setzen.
suspend fun handEingabeSuche(
    register: Register,
    aufZu: () -> Unit,
    text: MutableState<String>,
    laeuft: MutableState<Boolean>,
    fehler: MutableState<String>,
) {
    val dot = register.vonHand(text.value)
    // This is reset before branching so the spinner stops on both success and failure.
    laeuft.value = false
    if (dot == null) {
        // aufZu is not called on failure, so the dialog stays open for another try.
        fehler.value = "Dort antwortet kein PowerDot-Gerät."
    } else {
        register.melde("${dot.anzeigeName} hinzugefügt.")
        aufZu()
    }
}
