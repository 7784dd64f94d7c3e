/*
 * Test-only stand-in of Android's "AndroidKeyStore" JCA provider, which Robolectric lacks
 * (KeyStore.getInstance fails with "AndroidKeyStore not found"). It keeps key pairs in memory:
 * the KeyPairGenerator makes a real RSA pair of the KeyGenParameterSpec's size and stores it under
 * the spec's alias, and the KeyStore answers getCertificate(alias).publicKey for it.
 */
package testsupport

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

/**
 * Both entries map JCA service names to nested class names, so JCA builds Store and RsaGenerator
 * reflectively through their public no-argument constructors; every instance shares the
 * companion's pairs map, so a pair generated under an alias is visible to any Store.
 */
class TestAndroidKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", RsaGenerator::class.java.name)
    }

    /**
     * Holds only the public key: getEncoded returns the key's encoding, and both verify overloads
     * return without checking anything.
     */
    private class PublicCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = Unit
        override fun verify(key: PublicKey, sigProvider: String?) = Unit
        override fun toString(): String = "certificate of $key"
        override fun getPublicKey(): PublicKey = key
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored; an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        /**
         * A new wrapper is made on each call, so engineGetCertificateAlias matches certificates by
         * public-key equality, not identity.
         */
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { PublicCertificate(it.public) }
        override fun engineGetCreationDate(alias: String): Date? = null
        /**
         * Entries only enter through RsaGenerator; every set method throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { pairs.remove(alias) }
        /**
         * toList takes a snapshot, so later generation or deletion does not change an enumeration
         * already returned.
         */
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(pairs.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = pairs.containsKey(alias)
        override fun engineSize(): Int = pairs.size
        /**
         * Every stored alias is a key entry, and none is certificate-only.
         */
        override fun engineIsKeyEntry(alias: String): Boolean = pairs.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        /**
         * A linear scan that returns the first alias whose public key equals the certificate's, or
         * null.
         */
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            pairs.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        /**
         * Store and load do nothing, so KeyStore.load(null) succeeds and contents live only in
         * pairs until install or uninstall clears them.
         */
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    class RsaGenerator : KeyPairGeneratorSpi() {
        /**
         * initialize(params, random) must run before generateKeyPair, or checkNotNull throws
         * IllegalStateException.
         */
        private var spec: KeyGenParameterSpec? = null

        /**
         * A size alone gives no alias to store under.
         */
        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Any other spec type fails here with ClassCastException.
            spec = params as KeyGenParameterSpec
        }

        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec)
            // addProvider appends at the lowest priority, so this lookup finds an RSA generator
            // registered earlier rather than this one.
            val pair = KeyPairGenerator.getInstance("RSA").apply { initialize(spec.keySize) }.generateKeyPair()
            // A second generation under the same alias replaces the earlier pair.
            pairs[spec.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        private val pairs = ConcurrentHashMap<String, KeyPair>()

        /** Registers a fresh, empty key store (replacing one a previous test left). */
        fun install() {
            // addProvider does not add a provider whose name is already installed, so the old one
            // must be removed first.
            Security.removeProvider("AndroidKeyStore")
            pairs.clear()
            Security.addProvider(TestAndroidKeyStore())
        }

        fun uninstall() {
            Security.removeProvider("AndroidKeyStore")
            pairs.clear()
        }
    }
}
