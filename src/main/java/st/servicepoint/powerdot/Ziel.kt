/*
 * Sealed set of four cases; only Geraet carries a value, its string id.
 */
package st.servicepoint.powerdot

sealed interface Ziel {
    data object Liste : Ziel
    data class Geraet(val id: String) : Ziel
    data object Einstellungen : Ziel
    data object SammelUpdate : Ziel
}
