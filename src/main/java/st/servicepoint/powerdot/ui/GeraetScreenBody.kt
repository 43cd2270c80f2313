package st.servicepoint.powerdot.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register

@Composable
internal fun GeraetScreenBody(
    rand: PaddingValues,
    register: Register,
    geraet: Dot,
    webZustand: WebZustand,
    updateZeigen: MutableState<Boolean>,
) {
    // Both pages fill the space left after the rand padding.
    Box(
        Modifier
            .fillMaxSize()
            .padding(rand)
    ) {
        // Zeigt entweder die Update-Seite oder die Web-Ansicht des Geräts.
        if (updateZeigen.value) {
            UpdateSeite(register, geraet)
        } else {
            // WebAnsicht can also open the update page through aufUpdate, which sets the same
            // flag as the menu item.
            WebAnsicht(
                register, geraet, pfad = "/", zustand = webZustand,
                aufUpdate = { updateZeigen.value = true }
            )
        }
    }
}
