package st.servicepoint.powerdot.ui

import android.webkit.WebView

/**
 * Hält eine Referenz auf das WebView, damit von außen zurückgeblättert
 * und neu geladen werden kann.
 */
class WebZustand {
    /**
     * Stays null until a WebView is attached; both methods then do nothing.
     */
    internal var sicht: WebView? = null

    /**
     * Einen Schritt zurück in der Browser-History, falls möglich. Liefert
     * true, wenn ein Schritt erfolgt ist, false, wenn Zurückgehen nicht
     * möglich war.
     */
    fun zurueck(): Boolean {
        val w = sicht ?: return false
        // False tells the caller no history step happened, so it can handle back itself.
        if (w.canGoBack()) { w.goBack(); return true }
        return false
    }

    /** Aktuelle Seite neu laden. */
    fun neuLaden() { sicht?.reload() }
}
