/*
 * Checks that a string of purchase data was signed with the private half of a given RSA public
 * key. Both verifyPurchase overloads first reject empty input and then hand off to verify. One
 * overload takes the key as Base64 text and builds it through generatePublicKey; the other takes a
 * ready PublicKey. verify decodes the Base64 signature and checks it with SHA1withRSA. A bad
 * signature becomes false, a malformed key becomes IOException, and a missing algorithm becomes
 * RuntimeException.
 */
package de.evlator.libPayment.googlePlay.utils

import android.text.TextUtils
import android.util.Base64
import android.util.Log

import java.io.IOException
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.Signature
import java.security.SignatureException
import java.security.spec.InvalidKeySpecException
import java.security.spec.X509EncodedKeySpec

object Security {
    private const val TAG = "Security"
    const val KEY_FACTORY_ALGORITHM: String = "RSA"
    private const val SIGNATURE_ALGORITHM: String = "SHA1withRSA"

    /**
     * Returns false without building a key when any of the three strings is empty. A key string
     * that does not form a valid X.509 RSA spec makes this throw IOException instead of returning
     * false.
     */
    @Throws(IOException::class)
    fun verifyPurchase(base64PublicKey: String, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(
                signature
            )
        ) {
            Log.w(TAG, "Purchase verification failed: missing data.")
            return false
        }

        val key = generatePublicKey(base64PublicKey)

        return verify(key, signedData, signature)
    }

    /**
     * Same empty checks minus the key check, so one PublicKey built once can be reused for many
     * purchases.
     */
    fun verifyPurchase(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.")

            return false
        }

        return verify(publicKey, signedData, signature)
    }

    /**
     * Decodes the Base64 text and reads the bytes as an X.509 SubjectPublicKeyInfo structure for
     * an RSA key.
     */
    @Throws(IOException::class)
    private fun generatePublicKey(encodedPublicKey: String): PublicKey {
        try {
            val decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)

            return keyFactory.generatePublic(X509EncodedKeySpec(decodedKey))
        }
        catch (e: NoSuchAlgorithmException) {
            // Every implementation of the Java platform is required to support RSA.
            throw RuntimeException(e)
        }
        catch (e: InvalidKeySpecException) {
            val msg = "Invalid key specification: $e"

            Log.w(TAG, msg)

            // Rethrowing as IOException routes a bad key through the exception that the String
            // overload of verifyPurchase declares.
            throw IOException(msg)
        }
    }

    /**
     * Returns true only when the signature matches. Every failure except a missing algorithm is
     * logged and ends in false.
     */
    private fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes: ByteArray

        try {
            // Bad Base64 characters or padding throw IllegalArgumentException, which is caught
            // below.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT)
        }
        catch (e: IllegalArgumentException) {
            Log.w(TAG, "Base64 decoding failed.")

            return false
        }

        try {
            val algorithm = Signature.getInstance(SIGNATURE_ALGORITHM)

            algorithm.initVerify(publicKey)
            // Kotlin's toByteArray encodes as UTF-8, so signedData must be byte-for-byte the text
            // that was signed. Any change in whitespace or encoding fails the check.
            algorithm.update(signedData.toByteArray())

            if (!algorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed...")
                return false
            }

            return true
        }
        catch (e: NoSuchAlgorithmException) {
            // "SHA1withRSA" is guaranteed to be available.
            throw RuntimeException(e)
        }
        catch (e: InvalidKeyException) {
            Log.w(TAG, "Invalid key specification.")
        }
        catch (e: SignatureException) {
            Log.w(TAG, "Signature exception.")
        }

        // Reached after an InvalidKeyException or SignatureException has been logged.
        return false
    }
}
