package st.servicepoint.powerdot.ui

/**
 * Eine offene Rückfrage mit optionaler Vorgabe.
 * `nurHinweis = true` für reine Hinweise.
 */
internal data class Rueckfrage(
    val text: String,
    val vorgabe: String?,
    val nurHinweis: Boolean,
    val ja: (String?) -> Unit,
    val nein: () -> Unit,
)
