/*
 * Builds the overflow menu of a device screen inside a ColumnScope. Most entries only clear the
 * shared menue flag and raise one MutableState flag (update, restart, reset, values, network,
 * back, remove), which composables outside this class observe. The backup and diagnosis entries
 * instead close the menu and start a coroutine in bereich. That coroutine stores a value in
 * zuSchreibenPfad and then opens the dateiZiel file launcher. The erreichbar flag is fixed at
 * construction, so a change in reachability shows only once a new instance is built.
 */
package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Bericht

// Menu entries of the device screen; each entry closes the menu before acting.
internal class DropdownMenuContent(private val zeigeUpdate: MutableState<Boolean>, private val erreichbar: Boolean, private val bereich: CoroutineScope, private val register: Register, private val dot: Dot, private val zuSchreibenPfad: MutableState<String?>, private val kontext: Context, private val dateiZiel: ManagedActivityResultLauncher<String, Uri?>, private val menue: MutableState<Boolean>, private val neustartFrage: MutableState<Boolean>, private val resetFrage: MutableState<Boolean>, private val werteWahl: MutableState<Boolean>, private val alleLive: State<Map<String, Live>>, private val netzFrage: MutableState<Boolean>, private val zurueckFrage: MutableState<Boolean>, private val entfernenFrage: MutableState<Boolean>) {
    /**
     * Each entry that leaves enabled unset (Werte, Diagnose, Entfernen) stays usable while
     * erreichbar is false; every other entry greys out.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only raises zeigeUpdate; whatever responds to the update request reads that flag
        // elsewhere.
        DropdownMenuItem(
            text = { Text("Update") },
            onClick = {
                menue.value = false
                zeigeUpdate.value = true
            },
            leadingIcon = { Icon(Icons.Default.Build, contentDescription = null) },
            enabled = erreichbar
        )
        // Sets a question flag rather than restarting, so the restart needs a separate
        // confirmation.
        DropdownMenuItem(
            text = { Text("Neustart") },
            onClick = {
                menue.value = false
                neustartFrage.value = true
            },
            leadingIcon = { Icon(Icons.Default.Refresh, contentDescription = null) },
            enabled = erreichbar
        )
        // Like the restart entry, this only asks for confirmation through resetFrage.
        DropdownMenuItem(
            text = { Text("Reset") },
            onClick = {
                menue.value = false
                resetFrage.value = true
            },
            leadingIcon = { Icon(Icons.Default.Warning, contentDescription = null) },
            enabled = erreichbar
        )
        // Opens the value selection even for an unreachable device, since enabled is not set.
        DropdownMenuItem(
            text = { Text("Werte") },
            onClick = {
                menue.value = false
                werteWahl.value = true
            },
            leadingIcon = { Icon(Icons.Default.Settings, contentDescription = null) }
        )
        // Closing the menu and starting the work both happen inside onSichernClick.
        DropdownMenuItem(
            text = { Text("Sichern") },
            onClick = {
                onSichernClick(bereich, menue, register, dot, dateiZiel, kontext, zuSchreibenPfad)
            },
            leadingIcon = { Icon(Icons.Default.Share, contentDescription = null) },
            enabled = erreichbar
        )
        // Only offered while the device runs its own network
        val live = alleLive.value[dot.id]
        // Reading alleLive.value during composition makes this entry appear or vanish when the
        // live map changes; a dot with no map entry gets no entry.
        if (live != null && live.eigenesNetzLaeuft) {
            DropdownMenuItem(
                text = { Text("Netz") },
                onClick = {
                    menue.value = false
                    netzFrage.value = true
                },
                leadingIcon = { Icon(Icons.Default.Close, contentDescription = null) },
                enabled = erreichbar
            )
        }
        // Raises zurueckFrage only; the action itself waits on that confirmation.
        DropdownMenuItem(
            text = { Text("Zurück") },
            onClick = {
                menue.value = false
                zurueckFrage.value = true
            },
            leadingIcon = { Icon(Icons.Default.Clear, contentDescription = null) },
            enabled = erreichbar
        )
        // Kept enabled so a report can be saved even when the device does not answer.
        DropdownMenuItem(
            text = { Text("Diagnose") },
            onClick = {
                onDiagnoseErreichbarClick(bereich, menue, register, erreichbar, dot, dateiZiel, kontext, zuSchreibenPfad)
            },
            leadingIcon = { Icon(Icons.Default.Info, contentDescription = null) }
        )
        // Removal is offered regardless of reachability and is confirmed through entfernenFrage.
        DropdownMenuItem(
            text = { Text("Entfernen") },
            onClick = {
                menue.value = false
                entfernenFrage.value = true
            },
            leadingIcon = { Icon(Icons.Default.Delete, contentDescription = null) }
        )
    }

    companion object {
        /**
         * The menu is closed synchronously before the coroutine starts, so it disappears at once
         * even though collection runs on.
         */
        private fun onSichernClick(bereich: CoroutineScope, menue: MutableState<Boolean>, register: Register, dot: Dot, dateiZiel: ManagedActivityResultLauncher<String, Uri?>, kontext: Context, zuSchreibenPfad: MutableState<String?>) {
            menue.value = false
            bereich.launch {
                sammleSicherung(register, dot, dateiZiel, kontext, zuSchreibenPfad)
            }
        }

        // Collects whatever data is available (even from an unreachable device) and asks for a target file
        private fun onDiagnoseErreichbarClick(bereich: CoroutineScope, menue: MutableState<Boolean>, register: Register, erreichbar: Boolean, dot: Dot, dateiZiel: ManagedActivityResultLauncher<String, Uri?>, kontext: Context, zuSchreibenPfad: MutableState<String?>) {
            menue.value = false
            bereich.launch {
                // The status text differs only by erreichbar; collection proceeds the same way in
                // both cases.
                if (erreichbar) register.melde("Sammle Daten…") else register.melde("Gerät antwortet nicht — sammle, was da ist…")
                val client = register.client(dot)
                // With no client for the dot, an empty Rohdaten is used, so a diagnosis report is
                // still built and offered for saving.
                val daten = if (client != null) Bericht.sammle(client) else Bericht.Rohdaten()
                // One timestamp feeds both the report text and the file name, so the two always
                // match.
                val zeit = Bericht.zeitstempel(System.currentTimeMillis())
                // The path is assigned before the launcher starts, so it is already set when any
                // result of that launcher comes back.
                zuSchreibenPfad.value = merkeInhalt(kontext, Bericht.diagnose(dot, daten, "3.0.0", zeit))
                dateiZiel.launch(Bericht.diagnoseName(dot, zeit))
            }
        }
    }
}
