/*
 * Decrypts a Base64 panel-config payload and parses it into a PanelConfig. The first 12 bytes are
 * the GCM nonce and the rest is the ciphertext with its tag. A fixed associated-data string is
 * bound in.
 */
package com.eldenix.specter8k

import android.util.Base64
import java.nio.charset.StandardCharsets
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * AES-GCM, payload = 12-byte nonce ‖ ciphertext+tag, key = base64,
 * AAD = "Specter8k-config-v1".
 */
object ConfigCrypto {
    private const val AAD = "Specter8k-config-v1"

    fun decrypt(payloadB64: String): PanelConfig {
        val data = Base64.decode(payloadB64, Base64.DEFAULT)
        // Only checks that something follows the nonce. A body shorter than the tag fails later in
        // doFinal.
        require(data.size > 12) { "payload too short" }
        val iv = data.copyOfRange(0, 12)
        val ct = data.copyOfRange(12, data.size)
        val key = Base64.decode("CONFIG_KEY_BASE64_PLACEHOLDER", Base64.DEFAULT)

        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        cipher.updateAAD(AAD.toByteArray(StandardCharsets.UTF_8))
        // doFinal checks the tag against the ciphertext and the AAD. Any mismatch throws rather
        // than returning plaintext.
        val plain = cipher.doFinal(ct)
        return PanelConfig.fromJson(JSONObject(String(plain, StandardCharsets.UTF_8)))
    }
}
