package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.find.Register

/**
 * Most parameters are only passed through to GeraetScreenTopBarActions in the same order. The bar
 * itself reads only geraet, jetzt, updateZeigen and onZurueck.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun GeraetScreenTopBar(
    geraet: Dot,
    jetzt: Long,
    updateZeigen: MutableState<Boolean>,
    onZurueck: () -> Unit,
    webZustand: WebZustand,
    schutzDialog: MutableState<Boolean>,
    menue: MutableState<Boolean>,
    verbunden: Boolean,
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
    // The container is pdVoid, and title, navigation and action icons all use pdBone. The explicit
    // colours on the title texts below override titleContentColor.
    TopAppBar(
        title = {
            Column {
                Text(
                    geraet.name,
                    style = MaterialTheme.typography.titleLarge,
                    color = pdInk
                )
                // The suffix is added only while the update page is shown. For example, the
                // subtitle reads "ip:port · state · Geppend neu".
                val updateTag = updateZeigen.let { if (it.value) " · Geppend neu" else "" }
                // zustandText gets jetzt, so the status text changes whenever the caller passes a
                // new jetzt.
                Text(
                    "${geraet.ip}:${geraet.port} · ${zustandText(geraet, jetzt)}$updateTag",
                    style = MaterialTheme.typography.labelMedium,
                    color = pdCyan
                )
            }
        },
        navigationIcon = {
            val updateTag2 = updateZeigen.let { if (it.value) " - Geppend neu" else "" }
            IconButton(onClick = {
                if (updateZeigen.value) updateZeigen.value = false
                else onZurueck()
            }) {
                // While the update page is open, the first back press only closes it. onZurueck
                // runs only when it is already closed. The contentDescription carries the same
                // suffix for screen readers.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück${updateTag2}")
            }
        },
        actions = {
            GeraetScreenTopBarActions(
                schutzDialog,
                webZustand,
                menue,
                verbunden,
                updateZeigen,
                geraet,
                scope,
                register,
                pickSchreibenVon,
                context,
                schreibenZiel,
                pendingNeustart,
                pendingFactory,
                pendingLines,
                alleLive,
                pendingWlanLoesch,
                pendingZurueck,
                pendingEntfernen,
            )
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = pdVoid,
            titleContentColor = pdBone,
            navigationIconContentColor = pdBone,
            actionIconContentColor = pdBone,
        ),
    )
}
