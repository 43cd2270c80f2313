/*
 * Transfer button label: names the known version, such as "v1.3 übertragen", or falls back to
 * plain "Übertragen" when no version is known.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import st.servicepoint.powerdot.net.Updater

class UebertragenLabel(
    private val bekannt: Updater.Lage.Bekannt?
) {
    @Composable
    fun RowScope.Content() {
        Text(
            if (bekannt != null) "${bekannt.stand.fassung} übertragen" else "Übertragen"
        )
    }
}
