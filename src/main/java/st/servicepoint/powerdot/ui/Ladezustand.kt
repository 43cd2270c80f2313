/*
 * Loading, finished, or failed states; only Fehler carries message text.
 */
package st.servicepoint.powerdot.ui

internal sealed class Ladezustand {
    data object Laedt : Ladezustand()

    data object Fertig : Ladezustand()

    data class Fehler(val text: String) : Ladezustand()
}
