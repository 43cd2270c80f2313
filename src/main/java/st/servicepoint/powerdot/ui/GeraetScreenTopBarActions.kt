package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Box
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.find.Register

/**
 * Every item below first sets menue to false so the dropdown closes before its own action runs.
 * Most items only raise a pending flag and send nothing to the device from here.
 */
@Composable
internal fun GeraetScreenTopBarActions(
    schutzDialog: MutableState<Boolean>,
    webZustand: WebZustand,
    menue: MutableState<Boolean>,
    verbunden: Boolean,
    updateZeigen: MutableState<Boolean>,
    geraet: Dot,
    scope: CoroutineScope,
    register: Register,
    pickSchreibenVon: MutableState<String?>,
    context: Context,
    schreibenZiel: ManagedActivityResultLauncher<String, Uri?>,
    pendingNeustart: MutableState<Boolean>,
    pendingFactory: MutableState<Boolean>,
    pendingLines: MutableState<Boolean>,
    alleLive: androidx.compose.runtime.State<Map<String, Live>>,
    pendingWlanLoesch: MutableState<Boolean>,
    pendingZurueck: MutableState<Boolean>,
    pendingEntfernen: MutableState<Boolean>,
) {
    // Refresh-Button: nur sinnvoll bei der Web-Ansicht.
    if (!updateZeigen.value) {
        IconButton(
            onClick = { webZustand.neuLaden() },
        ) { Icon(Icons.Default.Refresh, contentDescription = "Neu laden") }
    }

    // Öffnet den Schutz-Dialog.
    IconButton(onClick = { schutzDialog.value = true }) {
        // RGB devices get a cyan lock icon; every other type gets bone.
        Icon(
            displayOffenIcon(geraet), "Display entsperren",
            tint = if (geraet.type == DotType.RGB) pdCyan else pdBone,
        )
    }

    // The Box anchors the DropdownMenu to the overflow button, so the menu opens at that button.
    Box {
        IconButton(onClick = { menue.value = true }) {
            Icon(Icons.Default.MoreVert, "Aktionen")
        }
        // The menu is open exactly while menue is true, and any outside tap or back press resets
        // it.
        DropdownMenu(
            expanded = menue.value,
            onDismissRequest = { menue.value = false },
        ) {
            // Switches the body to the update page. The back arrow in the top bar later switches
            // it back.
            DropdownMenuItem(
                text = { Text("Geppend hier zeigen") },
                leadingIcon = { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) },
                onClick = { menue.value = false; updateZeigen.value = true },
            )
            HorizontalDivider()
            // Disabled while verbunden is false. The click only sets pendingNeustart.
            DropdownMenuItem(
                text = { Text("Geppend neu starten") },
                leadingIcon = { Icon(Icons.Default.Refresh, null) },
                enabled = verbunden,
                onClick = { menue.value = false; pendingNeustart.value = true },
            )
            HorizontalDivider()
            // Like the restart item, this needs verbunden and only sets pendingFactory.
            DropdownMenuItem(
                text = { Text("Auf Werkseinstellungen") },
                leadingIcon = { Icon(Icons.Default.Settings, null) },
                enabled = verbunden,
                onClick = { menue.value = false; pendingFactory.value = true },
            )
            // Enabled only for Monochrom devices, whether or not verbunden is true.
            DropdownMenuItem(
                text = { Text("Mir-Werte einspielen") },
                leadingIcon = { Icon(Icons.Default.Build, null) },
                enabled = geraet.type == DotType.Monochrom,
                onClick = { menue.value = false; pendingLines.value = true },
            )
            // This runs startFlash right away. It uses no pending flag and does not depend on
            // verbunden.
            DropdownMenuItem(
                text = { Text("Flashen") },
                leadingIcon = { Icon(Icons.Default.Build, null) },
                onClick = {
                    menue.value = false
                    startFlash(context, geraet.ip, geraet.type.name, geraet.name)
                },
            )
            DropdownMenuItem(
                text = { Text("WLAN-Daten löschen") },
                leadingIcon = { Icon(Icons.Default.Settings, null) },
                onClick = { menue.value = false; pendingWlanLoesch.value = true },
            )
            HorizontalDivider()
            // Monochrom only. The work runs in the passed-in scope, so it outlives the closed
            // menu.
            DropdownMenuItem(
                text = { Text("Werte nach …") },
                leadingIcon = { Icon(Icons.Default.Save, null) },
                enabled = geraet.type == DotType.Monochrom,
                onClick = { menue.value = false; scope.launch { lesenUndSchreiben(register, geraet, alleLive, pickSchreibenVon, schreibenZiel) } },
            )
            HorizontalDivider()
            // This and the next item set separate flags, pendingZurueck and pendingEntfernen.
            DropdownMenuItem(
                text = { Text("Aus der Liste entfernen") },
                leadingIcon = { Icon(Icons.Default.Delete, null, tint = pdWarn) },
                onClick = { menue.value = false; pendingZurueck.value = true },
            )
            DropdownMenuItem(
                text = { Text("Von diesem Gerät entfernen") },
                leadingIcon = { Icon(Icons.Default.Delete, null, tint = pdWarn) },
                onClick = { menue.value = false; pendingEntfernen.value = true },
            )
        }
    }
}
