/*
 * Builds HTTP authentication header values. leseAufforderung turns a WWW-Authenticate header into
 * a lowercase scheme and a map of lowercase field names to values. basic encodes static
 * credentials without any challenge. digest takes a parsed Aufforderung plus a caller-chosen
 * cnonce and nc and computes an MD5 response with the shared md5 helper, so the challenge must be
 * parsed before digest is called.
 */
package st.servicepoint.powerdot.net

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Base64
import java.util.Locale

/**
 * Auth-Bausteine: Parsen der Challenge (`WWW-Authenticate`),
 * Basic- und Digest-Antwort.
 */
object HttpAuth {
    /** Geparste Authentifizierungs-Aufforderung ([schema] kleingeschrieben + Felder). */
    data class Aufforderung(val schema: String, val felder: Map<String, String>)

    /**
     * Parst einen `WWW-Authenticate`-Kopf (`Basic`/`Digest realm="…", …`).
     * `null` bei leerem/unbekanntem Schema.
     */
    fun leseAufforderung(kopf: String?): Aufforderung? {
        val roh = kopf?.trim() ?: return null
        if (roh.isEmpty()) return null
        /**
         * The scheme is everything before the first space; with no space the whole header is the
         * scheme and there are no fields.
         */
        val nach = roh.indexOf(' ')
        val schema = (if (nach < 0) roh else roh.substring(0, nach)).lowercase()
        if (schema != "basic" && schema != "digest") return null
        val feldText = if (nach < 0) "" else roh.substring(nach + 1)
        val felder = HashMap<String, String>()
        var i = 0
        while (i < feldText.length) {
            val gleich = feldText.indexOf('=', i)
            if (gleich < 0) break
            // The name lies between the current position and '=', with a leading comma from the
            // previous field stripped, e.g. ", nonce=abc" gives "nonce".
            val name = feldText.substring(i, gleich).trim().trimStart(',').trim().lowercase()
            i = gleich + 1
            val wert: String
            if (i < feldText.length && feldText[i] == '"') {
                val ende = feldText.indexOf('"', i + 1)
                // Without a closing quote parsing stops, keeping only the fields read so far.
                if (ende < 0) break
                wert = feldText.substring(i + 1, ende)
                i = ende + 1
            } else {
                // An unquoted value runs to the next comma or to the end of the text and is
                // trimmed.
                val ende = feldText.indexOf(',', i).let { if (it < 0) feldText.length else it }
                wert = feldText.substring(i, ende).trim()
                i = ende
            }
            if (name.isNotEmpty()) felder[name] = wert
            // After a quoted value i points just past the quote, so this skips the character that
            // follows it.
            i++ // Komma überspringen
        }
        return Aufforderung(schema, felder)
    }

    /** Basic-Credential (statisch, kein Challenge-Response). */
    fun basic(benutzer: String, passwort: String): String {
        val b64 = Base64.getEncoder().encodeToString("$benutzer:$passwort".toByteArray(Charsets.UTF_8))
        return "Basic $b64"
    }

    /**
     * Digest-Antwort (bevorzugt `qop=auth`). [cnonce] und [nc] gibt der Aufrufer vor.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun digest(
        auf: Aufforderung,
        benutzer: String,
        passwort: String,
        methode: String,
        pfad: String,
        cnonce: String,
        nc: Int = 1
    ): String {
        val realm = auf.felder["realm"] ?: ""
        val nonce = auf.felder["nonce"] ?: ""
        val opaque = auf.felder["opaque"]
        // Only "auth" is taken from the offered list, e.g. "auth,auth-int" gives "auth"; otherwise
        // qop is null and the shorter form without nc and cnonce is used.
        val qop = auf.felder["qop"]?.split(",")?.map { it.trim() }?.firstOrNull { it == "auth" }
        val ha1 = md5("$benutzer:$realm:$passwort")
        val ha2 = md5("$methode:$pfad")
        // Eight lowercase hex digits, e.g. nc = 1 gives "00000001".
        val ncHex = String.format(Locale.ROOT, "%08x", nc)
        val antwort = if (qop != null) md5("$ha1:$nonce:$ncHex:$cnonce:$qop:$ha2") else md5("$ha1:$nonce:$ha2")
        val sb = StringBuilder("Digest ")
        sb.append("username=\"").append(benutzer).append("\", ")
        sb.append("realm=\"").append(realm).append("\", ")
        sb.append("nonce=\"").append(nonce).append("\", ")
        sb.append("uri=\"").append(pfad).append("\", ")
        if (qop != null) sb.append("qop=").append(qop).append(", nc=").append(ncHex).append(", cnonce=\"").append(cnonce).append("\", ")
        sb.append("response=\"").append(antwort).append("\"")
        if (opaque != null) sb.append(", opaque=\"").append(opaque).append("\"")
        sb.append(", algorithm=MD5")
        return sb.toString()
    }

    /** MD5 in Kleinbuchstaben-Hex (für digest-auth). */
    @Throws(NoSuchAlgorithmException::class)
    fun md5(s: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8))
        val sb = StringBuilder(32)
        // With a Byte argument, %02x prints its unsigned value, e.g. -1 becomes "ff", so 16 bytes
        // give 32 characters.
        for (b in bytes) sb.append(String.format(Locale.ROOT, "%02x", b))
        return sb.toString()
    }
}
