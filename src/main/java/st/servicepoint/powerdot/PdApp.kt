/*
 * Application subclass that owns a coroutine scope whose unhandled failures are logged rather than
 * crashing, lazily builds one Register on that scope, and stops its search before cancelling the
 * scope on termination.
 */
package st.servicepoint.powerdot

import android.app.Application
import android.util.Log
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import st.servicepoint.powerdot.find.Register

class PdApp : Application() {
    // Fängt Fehler aus Hintergrund-Coroutinen ab, statt die App abstürzen zu lassen.
    private val faenger = CoroutineExceptionHandler { _, fehler ->
        Log.w("PowerDot", "ungefangen im Hintergrund", fehler)
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope
     * itself.
     */
    private val bereich = CoroutineScope(SupervisorJob() + faenger)

    val register by lazy { Register(this, bereich) }

    override fun onTerminate() {
        super.onTerminate()
        // Runs before the cancel below; if register was never read, this access constructs it
        // first.
        register.stoppeSuche()
        bereich.cancel()
    }
}
