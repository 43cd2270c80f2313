/*
 * Reads the whole content behind a picked Uri through the ContentResolver, yielding null whenever
 * opening or reading throws.
 */
package st.servicepoint.powerdot.ui

import android.content.Context
import android.net.Uri

class DateiLeser(
    private val context: Context,
    private val uri: Uri
) {
    suspend fun leseBytes(): ByteArray? {
        return runCatching {
            context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
        }.getOrNull()
    }
}
