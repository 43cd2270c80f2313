package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Updater

/** Datei wahlweise aus dem Handy: in Prüf + Übertragung übergeben. */
internal suspend fun dateiWahlSchreiben(
    dot: Dot,
    register: Register,
    kontext: Context,
    uri: Uri,
    ergebnis: MutableState<String?>,
    arbeit: MutableState<Updater.Schritt?>,
) {
    // Reading runs on the IO dispatcher; bytes is null when the resolver yields no stream.
    val bytes = withContext(Dispatchers.IO) {
        kontext.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }
    val fehler = Updater.pruefeBin(bytes, dot)
    if (fehler != null) {
        ergebnis.value = fehler
        return
    }
    // bytes!! relies on pruefeBin having returned null only for readable bytes.
    val result = Updater.uebertrage(
        register, dot, bytes!!, "firmware.bin"
    ) { arbeit.value = it }
    ergebnis.value = result.meldung
    // Progress is cleared only after the result text is set.
    arbeit.value = null
}
