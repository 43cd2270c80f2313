/*
 * Fills the search button. It shows a small spinner while laeuft is true and the label "Suchen"
 * otherwise. Reading laeuft.value here makes the content recompose whenever that state changes.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.HandEingabeSuchInhalt(laeuft: MutableState<Boolean>) {
    if (laeuft.value) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else {
        Text("Suchen")
    }
}
