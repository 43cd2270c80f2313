/*
 * Has the device fetch and flash its own firmware, reporting progress through arbeit and the
 * outcome through ergebnis. The steps run in a fixed order: get a security token, let the device
 * check for an update, and only if one is available start the download and flash with that token.
 * Every early exit clears arbeit and leaves a German message explaining why.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.runtime.MutableState
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Updater

class GeraetFirmwareUpdate(
    private val register: Register,
    private val dot: Dot,
    private val ergebnis: MutableState<String?>,
    private val arbeit: MutableState<Updater.Schritt?>
) {
    suspend fun run() {
        ergebnis.value = null
        // Without a client the method returns silently, with ergebnis already cleared and arbeit
        // untouched.
        val client = register.client(dot) ?: return
        arbeit.value = Updater.Schritt("Frage das Gerät…", -1.0f)
        val token = client.token()
        if (token == null) {
            arbeit.value = null
            ergebnis.value = "Kein Sicherheitstoken vom Gerät bekommen."
            return
        }
        arbeit.value = Updater.Schritt("Gerät sucht nach Firmware…", -1.0f)
        val stand = client.pruefeUpdate()
        var zusatz = ""
        // A null answer and a failed check share one message; the device's error is appended in
        // parentheses only when it reported one.
        if (stand == null || !stand.ok) {
            arbeit.value = null
            if (stand != null) {
                if (stand.fehler != null) {
                    zusatz = " (${stand.fehler})"
                }
            }
            ergebnis.value = "Das Gerät findet keine Firmware$zusatz. Der Weg über das Handy geht trotzdem."
            return
        }
        // For example, installed 1.2 and newest 1.2 gives the no-newer-release message, with the
        // last device failure on a new paragraph if one is known.
        if (!stand.verfuegbar) {
            arbeit.value = null
            if (stand.letzter != null) {
                zusatz = "\n\nLetzter Fehlschlag am Gerät: ${stand.letzter}"
            }
            ergebnis.value = "Das Gerät sieht auf ${stand.quelleName} kein neueres Release (installiert v${stand.installiert}, neuestes ${stand.neueste}).$zusatz"
            return
        }
        arbeit.value = Updater.Schritt("Gerät lädt und flasht ${stand.neueste}…", -1.0f)
        val result = client.updateVomGeraet(token)
        arbeit.value = null
        ergebnis.value = result.meldung
    }
}
