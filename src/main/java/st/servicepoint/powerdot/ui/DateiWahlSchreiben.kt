package st.servicepoint.powerdot.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Datei wahlweise aus dem Handy: in Prüf + Übertragung übergeben. */
internal suspend fun dateiWahlSchreiben(
    dot: st.servicepoint.powerdot.data.Dot,
    register: st.servicepoint.powerdot.find.Register,
    kontext: android.content.Context,
    uri: android.net.Uri,
    ergebnis: androidx.compose.runtime.MutableState<String?>,
    arbeit: androidx.compose.runtime.MutableState<st.servicepoint.powerdot.net.Updater.Schritt?>,
) {
    // Reading runs on the IO dispatcher; bytes is null when the resolver yields no stream.
    val bytes = withContext(Dispatchers.IO) {
        kontext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
    val fehler = st.servicepoint.powerdot.net.Updater.pruefeBin(bytes, dot)
    if (fehler != null) {
        ergebnis.value = fehler
        return
    }
    // bytes!! relies on pruefeBin having returned null only for readable bytes.
    val result = st.servicepoint.powerdot.net.Updater.uebertrage(
        register, dot, bytes!!, "firmware.bin"
    ) { arbeit.value = it }
    ergebnis.value = result.meldung
    // Progress is cleared only after the result text is set.
    arbeit.value = null
}
