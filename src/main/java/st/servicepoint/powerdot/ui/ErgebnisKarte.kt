/*
 * Shows a result text in a column, followed by a button that hides it by setting the shared result
 * state to null.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ErgebnisKarte(
    private val text: String,
    private val ergebnis: MutableState<String?>
) {
    /**
     * An extension on ColumnScope, so it can only be called inside a Column, which stacks the
     * text, spacer and button vertically.
     */
    @Composable
    fun ColumnScope.Content() {
        Text(text = text, color = PdBone, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        TextButton(
            onClick = { ergebnis.value = null }
        ) { Text("Ausblenden") }
    }
}
