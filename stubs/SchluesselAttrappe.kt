/*
 * Stand-in for Android's key store provider ("AndroidKeyStore"), part of the host that Robolectric
 * doesn't have. Not part of the app: tests and the start register this small JCA provider so that
 * data/Tresor.kt runs through its own code. It keeps AES keys by alias in memory; [verweigert]
 * lets a test make it refuse, as a phone's key store can.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.ProviderException
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class SchluesselAttrappe : Provider("AndroidKeyStore", "1.0", "Stand-in of Android's key store") {
    init {
        put("KeyStore.AndroidKeyStore", Speicher::class.java.name)
        put("KeyGenerator.AES", Erzeuger::class.java.name)
    }

    companion object {
        val schluessel = ConcurrentHashMap<String, SecretKey>()
        @Volatile var verweigert = false

        fun anmelden() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(SchluesselAttrappe())
        }
    }

    class Speicher : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? =
            if (verweigert) throw ProviderException("verweigert") else schluessel[alias]
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = schluessel.containsKey(alias)
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(schluessel.keys.toList())
        override fun engineSize() = schluessel.size
        override fun engineDeleteEntry(alias: String) { schluessel.remove(alias) }
        override fun engineIsKeyEntry(alias: String) = schluessel.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            schluessel[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
    }

    class Erzeuger : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Without a KeyGenParameterSpec the alias stays empty and keys land under "", while
         * Android's key generator refuses to initialise without such a spec.
         */
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }
        override fun engineGenerateKey(): SecretKey {
            if (verweigert) throw ProviderException("verweigert")
            // Each key here is 32 random bytes that getEncoded exposes, whatever key size,
            // purposes, block modes or paddings the spec asks for; Android's key store honours
            // those settings and keeps the key material from being exported.
            val k = SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES")
            schluessel[alias] = k
            return k
        }
    }
}
