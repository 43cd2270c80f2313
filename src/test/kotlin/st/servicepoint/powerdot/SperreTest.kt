/*
 * Drives the running app under Robolectric with the Compose test rule to check the app lock and
 * the settings screen. The settings test flips both switches, reads the stored values back through
 * a fresh Speicher, and follows the manufacturer link first to an ACTION_VIEW intent and then,
 * with no activity to take it, to the message the device list shows after going back. The lock
 * tests set appSperre before starteApp and answer ShadowBiometricPrompt by hand. They cover cancel
 * and then success, a device with no authentication set up, and re-locking after more than 30 s in
 * the background.
 */
package st.servicepoint.powerdot

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import st.servicepoint.powerdot.data.Speicher

/** App-Sperre, App-Einstellungen und der Weg zwischen den Schirmen. */
class SperreTest : AppTest() {

    /**
     * Waiting for the heading makes the following node lookups run against the settings screen and
     * not the list.
     */
    private fun einstellungen() {
        rule.onNodeWithText("⋮").tippe()
        rule.onNodeWithText("Einstellungen").tippe()
        warteAuf("EINSTELLUNGEN")
    }

    /**
     * Presses back through the activity's own dispatcher, the same route a system back gesture
     * takes; this needs a launched scenario, or the !! throws.
     */
    private fun zurueck() = szenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    @Test
    fun einstellungenSchaltenBleibenUndOeffnenDenHersteller() {
        dot("127.0.0.21", "Küche")
        runBlocking { register.vonHand("127.0.0.21") }
        starteApp()
        einstellungen()
        // The switches are found in composition order, so index 0 and index 1 depend on the order
        // the settings screen lays them out.
        val schalter = rule.onAllNodes(isToggleable())
        schalter[0].assertIsOff().tippe()
        schalter[1].assertIsOn().tippe()
        // A new Speicher instance is used so the check does not rest on the object the screen
        // itself holds.
        val neu = Speicher(app)
        assertTrue(neu.appSperre)
        assertFalse(neu.vorabFassungen)
        rule.onNodeWithText("Musterwerk").assertExists()
        rule.onNodeWithText("Geräte in der Liste").assertExists()
        // "1" is the count for the single device added by vonHand above.
        rule.onNodeWithText("1").assertExists()

        rule.onNodeWithText("musterwerk.example").performScrollTo().tippe()
        lateinit var gestartet: Intent
        szenario!!.onActivity { gestartet = shadowOf(it).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, gestartet.action)
        assertEquals("https://musterwerk.example", gestartet.dataString)
        // With checkActivities(true), Robolectric's startActivity throws when no activity resolves
        // the intent, so the second tap takes the no-browser path.
        shadowOf(app).checkActivities(true)
        rule.onNodeWithText("musterwerk.example").performScrollTo().tippe()
        // Der Einstellungsschirm hat keine eigene Meldungsleiste: die Liste zeigt die Meldung.
        zurueck()
        warteAuf("Kein Browser gefunden.")
        warteAuf("Küche")
    }

    @Test
    fun sperreFragtSofortUndGibtErstNachErfolgFrei() {
        Speicher(app).appSperre = true
        starteApp()
        warteAuf("Bitte entsperren.")
        // The prompt appears asynchronously after the lock screen, so the test polls for it for up
        // to 15 s.
        rule.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Abgebrochen")
        warteAuf("Nicht entsperrt.")
        // While locked, the list's content must stay hidden behind the lock screen.
        assertFalse(zeigt("Noch kein Gerät gefunden"))
        rule.onNodeWithText("Entsperren").tippe()
        rule.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        warteAuf("Noch kein Gerät gefunden")
    }

    @Test
    fun ohneEingerichteteAnmeldungOeffnetDieApp() {
        Speicher(app).appSperre = true
        // The shadow reports that no authentication is possible; the app is then expected to open
        // without asking.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        starteApp()
        warteAuf("Noch kein Gerät gefunden")
    }

    @Test
    fun nachMehrAlsDreissigSekundenWiederGesperrtUndDasZielBleibt() {
        Speicher(app).appSperre = true
        starteApp()
        rule.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        warteAuf("Noch kein Gerät gefunden")
        einstellungen()
        // Kurz weg: keine Frage.
        szenario!!.moveToState(Lifecycle.State.CREATED)
        szenario!!.moveToState(Lifecycle.State.RESUMED)
        rule.waitForIdle()
        assertFalse(zeigt("Bitte entsperren."))
        szenario!!.moveToState(Lifecycle.State.CREATED)
        // The lock measures real elapsed time, so the test really sleeps; 31 s is the first whole
        // second past the 30 s limit.
        Thread.sleep(31_000)
        szenario!!.moveToState(Lifecycle.State.RESUMED)
        warteAuf("Bitte entsperren.")
        rule.waitUntil(15_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // After unlocking, the settings screen is back, not the list: the screen shown before the
        // lock is kept.
        warteAuf("EINSTELLUNGEN")
        zurueck()
        warteAuf("Noch kein Gerät gefunden")
    }
}
