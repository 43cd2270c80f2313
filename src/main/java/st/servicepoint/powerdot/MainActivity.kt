package st.servicepoint.powerdot

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.ui.PowerDotTheme
import st.servicepoint.powerdot.ui.pdVoid

class MainActivity : FragmentActivity() {

    companion object {
        // Schonfrist: ein bloß kurzer Vorgang erzwingt keine Frage.
        private const val SCHONFRIST_MS = 30_000L
    }

    private val register: Register by lazy { (application as PdApp).register }
    private val gesperrt = mutableStateOf(false)

    // Zeitpunkt des letzten onStop; 0 heißt, die App war noch nicht weg.
    private var wegSeit: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gesperrt.value = register.speicher.appSperre
        enableEdgeToEdge()
        setContent {
            PowerDotTheme {
                Surface(Modifier.fillMaxSize(), color = pdVoid) {
                    Wurzel(register, gesperrt, ::frageSperre)
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        register.starteSuche()
        // Zurückgekehrt: nach mehr als der Schonfrist erneut sperren.
        if (register.speicher.appSperre
            && wegSeit > 0
            && System.currentTimeMillis() - wegSeit > SCHONFRIST_MS
        ) gesperrt.value = true
    }

    override fun onStop() {
        super.onStop()
        wegSeit = System.currentTimeMillis()
        register.stoppeSuche()
    }

    /**
     * Fragt das Entsperren per Biometrie oder Gerätesperre ab.
     * Liefert true, wenn keine solche Anmeldung verfügbar ist.
     */
    private fun frageSperre(aufFertig: (Boolean) -> Unit) {
        val authenticators = BiometricManager.Authenticators.BIOMETRIC_WEAK or
                BiometricManager.Authenticators.DEVICE_CREDENTIAL
        val status = BiometricManager.from(this).canAuthenticate(authenticators)
        if (status != BiometricManager.BIOMETRIC_SUCCESS) {
            aufFertig(true)
            return
        }
        val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(ergebnis: BiometricPrompt.AuthenticationResult) = aufFertig(true)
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
