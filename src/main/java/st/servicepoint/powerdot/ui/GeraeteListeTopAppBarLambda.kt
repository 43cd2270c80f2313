/*
 * Builds the device list's top bar, which shows a title taken from the device list and an icon
 * button that opens a dropdown menu of list actions. The open state lives in menueOffen, which is
 * shared by the button, the dropdown's dismiss handler and the menu content, so any of them can
 * change it. The remaining state and callbacks are passed straight through to the menu.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register

internal class GeraeteListeTopAppBarLambda(private val geraete: State<List<Dot>>, private val menueOffen: MutableState<Boolean>, private val register: Register, private val aufSammelUpdate: () -> Unit, private val aufEinstellungen: () -> Unit, private val handEingabe: MutableState<Boolean>, private val puls: State<Long>) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        TopAppBar(
            title = {
                GeraeteListeTitle(geraete = geraete)
            },
            actions = {
                Box(contentAlignment = Alignment.TopStart) {
                    // The button and the dropdown sit in the same Box, so the menu is placed
                    // relative to the area holding the icon button.
                    IconButton(
                        onClick = { menueOffen.value = true },
                        content = geraeteListeIcon
                    )
                    // Tapping outside or pressing back sets menueOffen to false, which hides the
                    // menu on the next recomposition.
                    DropdownMenu(
                        expanded = menueOffen.value,
                        onDismissRequest = { menueOffen.value = false }
                    ) {
                        GeraeteListeMenu(
                            register = register,
                            aufSammelUpdate = aufSammelUpdate,
                            aufEinstellungen = aufEinstellungen,
                            menueOffen = menueOffen,
                            handEingabe = handEingabe,
                            geraete = geraete,
                            puls = puls
                        )
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = PdVoid,
                titleContentColor = PdBone,
                actionIconContentColor = PdBone,
            )
        )
    }
}
