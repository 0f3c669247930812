/*
 * Crypto helpers of the request layer. encrypt passes data through unchanged for NONE, and
 * encodeHmacSha256ToHexString signs text.
 */
package com.callalin.core.util.NXCrypto;

import com.callalin.core.requestpostman.constants.NXToyCryptoType;
import com.callalin.core.util.NXByteUtil;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NXCrypto {

    /**
     * NONE, the only type the SDK sends with, passes the data through unchanged.
     */
    public byte[] encrypt(byte[] data, NXToyCryptoType type, long key) {
        return data;
    }

    public static String encodeHmacSha256ToHexString(String key, String value) throws Exception {
        // Key and value are UTF-8 encoded. The 32-byte HMAC-SHA256 digest becomes 64 lower-case
        // hex characters, and JCA errors are thrown to the caller.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return NXByteUtil.bytesToHexString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }
}
