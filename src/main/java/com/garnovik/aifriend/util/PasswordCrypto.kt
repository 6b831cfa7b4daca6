/*
 * Encrypts a password with an RSA public key supplied as PEM text and returns the ciphertext as
 * single-line Base64. The PEM is reduced to its Base64 body and decoded into X.509 key bytes. The
 * algorithm string then selects OAEP or PKCS#1 v1.5 padding.
 */
package com.garnovik.aifriend.util

import android.util.Base64
import java.security.KeyFactory
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

object PasswordCrypto {
    private const val RSA_PKCS1_V1_5 = "RSA-PKCS1-v1_5"
    private const val RSA_OAEP_SHA256 = "RSA-OAEP-SHA256"

    fun encryptPasswordWithPublicKey(
        password: String,
        publicKeyPem: String,
        algorithm: String = RSA_PKCS1_V1_5,
    ): String {
        val publicKey = KeyFactory.getInstance("RSA").generatePublic(
            X509EncodedKeySpec(pemToBytes(publicKeyPem)),
        )
        // The default is PKCS#1 v1.5, and any other unrecognised name throws
        // IllegalArgumentException before anything is encrypted.
        val cipher = when (algorithm) {
            // The spec sets SHA-256 for both the OAEP digest and MGF1, with an empty label, so the
            // peer must decrypt with the same parameters.
            RSA_OAEP_SHA256 -> Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding").apply {
                init(
                    Cipher.ENCRYPT_MODE,
                    publicKey,
                    OAEPParameterSpec(
                        "SHA-256",
                        "MGF1",
                        MGF1ParameterSpec.SHA256,
                        PSource.PSpecified.DEFAULT,
                    ),
                )
            }
            RSA_PKCS1_V1_5 -> Cipher.getInstance("RSA/ECB/PKCS1Padding").apply {
                init(Cipher.ENCRYPT_MODE, publicKey)
            }
            else -> throw IllegalArgumentException("不支持的登录加密算法：$algorithm")
        }
        // The plaintext must fit one RSA block. For a 2048-bit key that is 245 UTF-8 bytes with
        // PKCS#1 or 190 with OAEP-SHA256, and doFinal throws if it is longer.
        return Base64.encodeToString(cipher.doFinal(password.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
    }

    private fun pemToBytes(pem: String): ByteArray {
        // Removing all whitespace also drops the PEM line breaks, leaving one Base64 string to
        // decode.
        val base64 = pem
            .replace("-----BEGIN PUBLIC KEY-----", "")
            .replace("-----END PUBLIC KEY-----", "")
            .replace(Regex("\\s"), "")
        return Base64.decode(base64, Base64.DEFAULT)
    }
}
