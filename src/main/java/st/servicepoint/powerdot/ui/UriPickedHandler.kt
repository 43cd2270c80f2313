/*
 * Adapts the file picker callback into a function that takes a nullable Uri, so it fits wherever a
 * (Uri?) -> Unit is expected. Each call forwards all captured state to onUriPicked.
 */
package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Updater

class UriPickedHandler(
    private val scope: CoroutineScope,
    private val dot: Dot,
    private val register: Register,
    private val context: Context,
    private val ergebnis: MutableState<String?>,
    private val arbeit: MutableState<Updater.Schritt?>
) : Function1<Uri?, Unit> {
    override fun invoke(uri: Uri?) {
        onUriPicked(scope, dot, register, context, ergebnis, arbeit, uri)
    }
}

/** Die Dateiauswahl der Update-Seite: eine gewählte Datei wird geprüft und übertragen. */
internal fun onUriPicked(
    scope: CoroutineScope,
    dot: Dot,
    register: Register,
    context: Context,
    ergebnis: MutableState<String?>,
    arbeit: MutableState<Updater.Schritt?>,
    uri: Uri?,
) {
    // A cancelled pick (null) changes nothing, not even ergebnis. Otherwise the work runs in a
    // coroutine, so the callback returns at once.
    if (uri != null) scope.launch { dateiWahlSchreiben(dot, register, context, uri, ergebnis, arbeit) }
}
