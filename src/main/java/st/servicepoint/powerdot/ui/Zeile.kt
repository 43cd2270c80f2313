package st.servicepoint.powerdot.ui

import st.servicepoint.powerdot.net.Updater

/**
 * Internal, so SammelUpdate can create and match these row states.
 */
internal sealed class Zeile {
    data object Prueft : Zeile()
    data class Aktuell(val tag: String) : Zeile()
    data class Bereit(val lage: Updater.Lage.Bekannt) : Zeile()
    data class Laeuft(val schritt: Updater.Schritt) : Zeile()
    data class Fertig(val text: String, val gut: Boolean) : Zeile()
    data class Nichts(val grund: String) : Zeile()
}
