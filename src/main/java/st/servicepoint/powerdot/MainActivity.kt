/*
 * Shows the Compose UI behind an optional lock that is held in the shared state gesperrt. onCreate
 * seeds that state from the stored appSperre setting, and onStart sets it again after a long
 * absence. Wurzel shows a lock screen instead of any destination while the state is true.
 * Unlocking goes through frageSperre, whose callback result clears the lock or keeps it. The
 * register's search runs only between onStart and onStop.
 */
package st.servicepoint.powerdot

import android.os.Bundle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.ui.AppEinstellungen
import st.servicepoint.powerdot.ui.GeraetScreen
import st.servicepoint.powerdot.ui.GeraeteListe
import st.servicepoint.powerdot.ui.PowerDotTheme
import st.servicepoint.powerdot.ui.SammelUpdate
import st.servicepoint.powerdot.ui.PdBone
import st.servicepoint.powerdot.ui.PdDim
import st.servicepoint.powerdot.ui.PdVoid

class MainActivity : FragmentActivity() {

    companion object {
        // Schonfrist: ein bloß kurzer Vorgang erzwingt keine Frage.
        private const val SCHONFRIST_MS = 30_000L
    }

    private val register: Register by lazy { (application as PdApp).register }
    /**
     * Held as Compose state so that Wurzel, which reads it, recomposes when onCreate, onStart or
     * an unlock result changes it.
     */
    private val gesperrt = mutableStateOf(false)

    // Zeitpunkt des letzten onStop; 0 heißt, die App war noch nicht weg.
    private var wegSeit: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the stored setting decides the initial lock, so a fresh create with appSperre on
        // always starts locked, regardless of wegSeit.
        gesperrt.value = register.speicher.appSperre
        enableEdgeToEdge()
        setContent {
            PowerDotTheme {
                Surface(Modifier.fillMaxSize(), color = PdVoid) {
                    Wurzel(register, gesperrt, ::frageSperre)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Example for the check below: leaving at 100000 ms and returning at 131000 ms gives 31000
        // > 30000, which locks; returning at 130000 ms gives exactly 30000, which does not.
        register.starteSuche()
        // Zurückgekehrt: nach mehr als der Schonfrist erneut sperren.
        if (register.speicher.appSperre
            && wegSeit > 0
            && System.currentTimeMillis() - wegSeit > SCHONFRIST_MS
        ) gesperrt.value = true
    }

    override fun onStop() {
        super.onStop()
        // Stamped on every stop and never reset, so after the first absence wegSeit stays above 0
        // for the rest of the activity's life.
        wegSeit = System.currentTimeMillis()
        register.stoppeSuche()
    }

    /**
     * Fragt das Entsperren per Biometrie oder Gerätesperre ab.
     * Liefert true, wenn keine solche Anmeldung verfügbar ist.
     */
    private fun frageSperre(aufFertig: (Boolean) -> Unit) {
        // Weak biometrics and the device PIN, pattern or password are both accepted; the same set
        // is checked here and passed to the prompt.
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val status = BiometricManager.from(this).canAuthenticate(authenticators)
        // Any status other than success reports true at once without showing a prompt, so a device
        // without a usable sign-in is never locked out.
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            aufFertig(true)
            return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // The callbacks run on the main executor, so aufFertig can write Compose state
                // directly.
                override fun onAuthenticationSucceeded(ergebnis: BiometricPrompt.AuthenticationResult) = aufFertig(true)
                // An error, including the user cancelling the dialog, reports false, which keeps
                // the lock and shows the refusal text.
                override fun onAuthenticationError(code: Int, meldung: CharSequence) = aufFertig(false)
            })
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("PowerDot entsperren")
            .setSubtitle("Die App bewahrt die Zugänge deiner Geräte auf.")
            .setAllowedAuthenticators(authenticators)
            .build()
        // Lässt sich die Abfrage nicht anzeigen, wird freigegeben.
        runCatching { prompt.authenticate(info) }.onFailure { aufFertig(true) }
    }
}

/**
 * Wurzel: solange [gesperrt] gesetzt ist, erscheint statt der Ziele die
 * Sperre. Die Entsperrung kommt aus [sperreFragen]; deren Ergebnis hebt
 * die Sperre auf oder lässt sie stehen.
 */
@Composable
private fun Wurzel(
    register: Register,
    gesperrt: MutableState<Boolean>,
    sperreFragen: (((Boolean) -> Unit)) -> Unit,
) {
    // Read through delegation so this composable recomposes whenever gesperrt changes.
    val zu by gesperrt
    // Only picks the lock screen text; it is cleared before each attempt, so "Nicht entsperrt."
    // reflects the latest attempt alone.
    var abgelehnt by remember { mutableStateOf(false) }
    // Remembered independently of the lock, so after unlocking the user is back on the same
    // destination.
    var ziel by remember { mutableStateOf<Ziel>(Ziel.Liste) }

    // Sobald gesperrt wird, sofort nach der Entsperrung fragen.
    LaunchedEffect(zu) {
        // Keyed on zu, the effect runs again on each change to true, so every re-lock from onStart
        // prompts once automatically; a change to false does nothing.
        if (zu) {
            abgelehnt = false
            sperreFragen { ok ->
                gesperrt.value = !ok
                abgelehnt = !ok
            }
        }
    }

    // Zurück führt aus jedem Unterschirm in die Liste.
    BackHandler(!zu && ziel !is Ziel.Liste) { ziel = Ziel.Liste }

    if (zu) {
        Column(
            Modifier.fillMaxSize().padding(32.dp),
            Arrangement.Center,
            Alignment.CenterHorizontally,
        ) {
            Text("DotPilot", color = PdBone, fontSize = 26.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            val satz = if (abgelehnt) "Nicht entsperrt." else "Bitte entsperren."
            Text(satz, color = PdDim, fontSize = 14.sp)
            Spacer(Modifier.height(20.dp))
            // Manual retry after a failed or cancelled prompt, using the same result handling as
            // the effect above.
            Button(onClick = {
                abgelehnt = false
                sperreFragen { ok ->
                    gesperrt.value = !ok
                    abgelehnt = !ok
                }
            }) {
                Text("Entsperren")
            }
        }
        return
    }

    // Only the list moves on to other destinations, and each of those sets ziel back to Liste, so
    // navigation is never more than one level deep.
    when (val z = ziel) {
        is Ziel.Liste -> GeraeteListe(
            register,
            { g -> ziel = Ziel.Geraet(g.id) },
            { ziel = Ziel.Einstellungen },
            { ziel = Ziel.SammelUpdate },
        )

        is Ziel.Geraet -> GeraetScreen(register, z.id) { ziel = Ziel.Liste }

        is Ziel.Einstellungen -> AppEinstellungen(register) { ziel = Ziel.Liste }

        is Ziel.SammelUpdate -> SammelUpdate(register) { ziel = Ziel.Liste }
    }
}
