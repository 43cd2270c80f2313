/*
 * Installs a known firmware release from the phone. It clears the old result, lets
 * Updater.spieleEin report each step into arbeit, then stores the returned message and clears the
 * progress.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.runtime.MutableState
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Updater

class UpdateRun(
    private val register: Register,
    private val dot: Dot,
    private val lage: Updater.Lage.Bekannt,
    private val ergebnis: MutableState<String?>,
    private val arbeit: MutableState<Updater.Schritt?>
) {
    suspend fun run() {
        ergebnis.value = null
        val result = Updater.spieleEin(register, dot, lage.stand) { arbeit.value = it }
        ergebnis.value = result.meldung
        arbeit.value = null
    }
}
