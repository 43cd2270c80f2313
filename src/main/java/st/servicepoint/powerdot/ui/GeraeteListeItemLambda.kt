/*
 * Renders one device card per lazy-list index. It looks up the Dot, its live entry by id and its
 * stored values, then wires tap, long-press and bookmark actions back to the caller and the
 * register.
 */
package st.servicepoint.powerdot.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Live
import st.servicepoint.powerdot.find.Register

class GeraeteListeItemLambda(private val items: List<Dot>, private val register: Register, private val aufGeraet: (Dot) -> Unit, private val puls: State<Long>, private val liveMap: State<Map<String, Live?>>, private val werteFuer: MutableState<Dot?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dot = items[index]
        // Reading puls here subscribes this item to each tick, so the card recomposes with the new
        // time.
        val l = puls.value
        val live = liveMap.value[dot.id]
        val werte = register.speicher.werte(dot.id)
        GeraetKarte(
            zeit = l,
            dot = dot,
            live = live,
            gewaehlteWerte = werte,
            aufGeraet = { aufGeraet(dot) },
            aufLang = { werteFuer.value = dot },
            aufMerken = { register.speichere(dot.id, !dot.gespeichert) }
        )
    }
}
