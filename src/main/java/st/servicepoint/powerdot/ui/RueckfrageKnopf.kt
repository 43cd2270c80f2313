/*
 * Button label, coloured PdWarn for a dangerous action and PdHot otherwise.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun RowScope.RueckfrageKnopf(knopf: String, gefaehrlich: Boolean) {
    Text(knopf, color = if (gefaehrlich) PdWarn else PdHot)
}
