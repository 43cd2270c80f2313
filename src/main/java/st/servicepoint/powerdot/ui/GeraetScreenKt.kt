package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.find.Register
import st.servicepoint.powerdot.net.Bericht

/**
 * Every exit except a missing client reports through register.melde.
 */
private suspend fun syncDateiAusSicherung(
    register: Register,
    ziel: Dot,
    context: Context,
    uri: Uri,
) {
    // Any read failure is treated the same as an unreadable file.
    val json = runCatching {
        // A null stream also leaves json null and is reported like a read exception.
        context.contentResolver.openInputStream(uri)?.use {
            it.readBytes().toString(Charsets.UTF_8)
        }
    }.getOrNull()
    if (json == null) {
        register.melde("Die Datei ließ sich nicht lesen.")
        return
    }
    val sync = Bericht.syncAusSicherung(json)
    if (sync == null) {
        register.melde("In dieser Datei steht kein zurückspielbarer Teil. Sicherungen vor Fassung 2.2.0 haben ihn noch nicht.")
        return
    }
    // This check comes before asking for a client, so none is requested for an unreachable device.
    val host = ziel.host
    if (host == null) {
        register.melde("Gerät nicht erreichbar.")
        return
    }
    val client = register.client(ziel) ?: return
    register.melde("Spiele Einstellungen zurück…")
    val ergebnis = client.syncSetzen(sync, host)
    register.melde(ergebnis.meldung)
}
