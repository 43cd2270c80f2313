package st.servicepoint.powerdot.net

import st.servicepoint.powerdot.data.Chip
import st.servicepoint.powerdot.data.Dot
import st.servicepoint.powerdot.data.Produkt
import st.servicepoint.powerdot.find.Register

/**
 * Versionsprüfung und Einspielen von Firmware für einen Dot.
 *
 * Firmware wird nur eingespielt, wenn [spieleEin] oder [uebertrage] aufgerufen wird; [lage] prüft und
 * vergleicht nur.
 */
object Updater {

  sealed class Lage {
    /** Die neueste Fassung ist bekannt und mit der des Dots verglichen. */
    data class Bekannt(val stand: Firmware.Stand, val vergleich: Version.Vergleich) : Lage() {
      val lohnt: Boolean get() = vergleich.neuer
    }
    /** Für diesen Dot gibt es keine Firmware im Netz — die kommt als Datei. */
    data class OhneRepo(val grund: String) : Lage()
    /** Die neueste Fassung ließ sich nicht ermitteln. */
    data class Fehler(val grund: String) : Lage()
  }

  /**
   * Ermittelt die neueste Fassung für [dot] und vergleicht sie mit seiner Firmware (ohne Angabe 0.0.0).
   *
   * Beim P146 nennt das Gerät über pdinfo Repo und Asset seiner Firmware; passt ein anderes Produkt
   * dazu, gilt dessen Fassung.
   */
  suspend fun lage(register: Register, dot: Dot): Lage {
    var produkt = dot.produkt
    if (produkt == Produkt.P146) {
      val pd = register.client(dot)?.pdinfo()
      if (pd != null) {
        val repo = pd.optString("repo").takeUnless { it.isBlank() }
        val asset = pd.optString("asset").takeUnless { it.isBlank() }
        if (repo != null && repo != produkt.otaRepo) {
          // An unknown repo keeps the current product rather than failing.
          produkt = Produkt.entries.firstOrNull { it.otaRepo == repo } ?: produkt
        }
        // Runs after the repo check and compares against the product it may have picked, so a
        // matching asset overrides a repo match.
        if (asset != null && asset != produkt.otaAsset) {
          produkt = Produkt.entries.firstOrNull { it.otaAsset == asset } ?: produkt
        }
      }
    }
    if (!produkt.hatOnlineUpdate) {
      return Lage.OhneRepo("Für dieses Gerät gibt es noch keine Firmware im Netz. Neue Firmware kommt als Datei — und die lässt sich direkt vom Handy einspielen.")
    }
    val firmware = register.firmware
    val vorab = register.speicher.vorabFassungen

    return when (val r = firmware.neueste(produkt, vorab)) {
      is Firmware.Result.Gut -> Lage.Bekannt(r.wert, Version.vergleiche(r.wert.fassung, dot.fw ?: "0.0.0"))
      is Firmware.Result.Nichts -> Lage.Fehler(r.fehler.text)
    }
  }

  /**
   * Spielt eine bekannte Fassung ein: laden, für [dot] prüfen, übertragen.
   *
   * Die Schritte melden sich laufend; das Laden belegt den Anteil [anteilLaden] des Fortschritts.
   */
  suspend fun spieleEin(register: Register, dot: Dot, stand: Firmware.Stand,
                        anteilLaden: Float = 0.5f,
                        aufSchritt: (Schritt) -> Unit): DotClient.Ergebnis {
    aufSchritt(Schritt("Lade ${stand.dateiname} von ${stand.weg.anzeige}…", 0f))
    // Loading fills 0 to anteilLaden, e.g. 512 of 1024 bytes at 0.5 gives 0.25. Without a known
    // total the share is -1.
    val data = register.firmware.hole(stand) { a, c -> aufSchritt(Schritt("Lade ${stand.dateiname} von ${stand.weg.anzeige}…", if (c > 0) a.toFloat() / c * anteilLaden else -1f)) }
      ?: return DotClient.Ergebnis.Schlecht("Download von ${stand.weg.anzeige} fehlgeschlagen.")
    // Any non-null check text aborts before anything reaches the dot.
    Firmware.pruefe(data, dot.produkt.chip, stand.md5)?.let { return DotClient.Ergebnis.Schlecht(it) }
    // Passing anteilLaden as ab makes the transfer continue where loading ended.
    return uebertrage(register, dot, data, stand.dateiname, anteilLaden, aufSchritt)
  }

  /**
   * Überträgt eine bereits geladene BIN an [dot]. Der Fortschritt beginnt bei [ab].
   * Während der Übertragung ist die Umfrage des Registers für diesen Dot ausgesetzt.
   */
  suspend fun uebertrage(register: Register, dot: Dot, bin: ByteArray, name: String,
                          ab: Float = 0f,
                          aufSchritt: (Schritt) -> Unit): DotClient.Ergebnis {
    val client = register.client(dot) ?: return DotClient.Ergebnis.Schlecht("Gerät nicht erreichbar.")
    aufSchritt(Schritt("Frage das Gerät…", -1f))
    // Polling is only suspended after the token is obtained, so earlier returns need no resume.
    val token = client.token() ?: return DotClient.Ergebnis.Schlecht("Kein Sicherheitstoken vom Gerät bekommen.")
    // Keine Umfrage, solange übertragen wird.
    register.umfrageAussetzen(dot.id)
    try {
      // Transfer fills ab to 1, e.g. ab 0.5 and half sent gives 0.75. The size is whole kB,
      // rounded down.
      return client.updateVonHand(token, name, bin) { a, c ->
        aufSchritt(Schritt("Übertrage $name (${c / 1024} kB)…", ab + if (c > 0) a.toFloat() / c * (1f - ab) else 0f))
      }
    } finally {
      // Polling resumes even if the transfer throws or is cancelled.
      register.umfrageFortsetzen(dot.id)
    }
  }

  /** Prüft eine BIN gegen den Chip von [dot]; ohne Dot gegen jeden Chip. */
  fun pruefeBin(bytes: ByteArray?, dot: Dot? = null): String? =
    Firmware.pruefe(bytes, dot?.produkt?.chip ?: Chip.EGAL)

  /**
   * An anteil of -1 means the progress is unknown.
   */
  data class Schritt(val text: String, val anteil: Float)
}
