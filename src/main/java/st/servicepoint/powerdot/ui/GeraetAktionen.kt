/*
 * Carries out device actions from the UI, reporting progress and outcome through register.melde
 * and stopping at the first failed step. A restore reads a backup file through the content
 * resolver, takes its sync part and sends it to the device host. A backup collects data from the
 * client and caches it with merkeInhalt. It stores the cached path in shared state, then opens the
 * save dialog. Reboot, switching the network off and factory reset all go through mitToken, which
 * gets a token before the device call.
 */
package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Bericht
import st.servicepoint.powerdot.net.DotClient

internal suspend fun syncDateiAusSicherung(
    register: Register,
    ziel: Dot,
    context: Context,
    uri: Uri,
) {
    // Any read failure is treated the same as an unreadable file.
    val json = runCatching {
        // A null stream from openInputStream also leaves json null, so it gets the same message as
        // a read error.
        context.contentResolver.openInputStream(uri)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }.getOrNull()
    if (json == null) {
        register.melde("Die Datei ließ sich nicht lesen.")
        return
    }
    // A null result means the backup has no restorable part.
    val sync = Bericht.syncAusSicherung(json)
    if (sync == null) {
        register.melde("In dieser Datei steht kein zurückspielbarer Teil. Sicherungen vor Fassung 2.2.0 haben ihn noch nicht.")
        return
    }
    val host = ziel.host
    if (host == null) {
        register.melde("Gerät nicht erreichbar.")
        return
    }
    // A missing client ends the restore with no further message.
    val client = register.client(ziel) ?: return
    register.melde("Spiele Einstellungen zurück…")
    val ergebnis = client.syncSetzen(sync, host)
    register.melde(ergebnis.meldung)
}

/**
 * Sichert das Gerät: sammelt seine Daten, legt die Sicherung im Cache ab und öffnet den
 * Speichern-Dialog mit einem Vorschlag aus Name und Zeit.
 */
internal suspend fun sammleSicherung(
    register: Register,
    dot: Dot,
    dateiZiel: ManagedActivityResultLauncher<String, Uri?>,
    kontext: Context,
    zuSchreibenPfad: MutableState<String?>,
) {
    val client = register.client(dot) ?: return register.melde("Gerät nicht erreichbar.")
    register.melde("Sammle Daten…")
    val zeit = Bericht.zeitstempel(System.currentTimeMillis())
    val pfad = merkeInhalt(kontext, Bericht.sicherung(dot, Bericht.sammle(client), zeit))
    // A null path is stored too, which clears any earlier pending path.
    zuSchreibenPfad.value = pfad
    if (pfad == null) register.melde("Der Inhalt ließ sich nicht ablegen.")
    else dateiZiel.launch(Bericht.sicherungName(dot, zeit))
}

internal suspend fun geraetNeustarten(register: Register, dot: Dot) = mitToken(register, dot) { neustart(it) }

internal suspend fun netzAusschalten(register: Register, dot: Dot) =
    mitToken(register, dot) { eigenesNetz(false, dot.host.orEmpty()) }

internal suspend fun werkseinstellungenZuruecksetzen(register: Register, dot: Dot) =
    mitToken(register, dot) { werksreset(it) }

/** Holt das Sicherheitstoken des Geräts, ruft damit [aufruf] und meldet das Ergebnis. */
private suspend fun mitToken(register: Register, dot: Dot, aufruf: suspend DotClient.(String) -> DotClient.Ergebnis) {
    val client = register.client(dot) ?: return register.melde("Gerät nicht erreichbar.")
    // Without a token the device call is never made.
    val token = client.token() ?: return register.melde("Kein Sicherheitstoken vom Gerät bekommen.")
    register.melde(client.aufruf(token).meldung)
}
