/*
 * STAND-IN for the maker's registration library, which this project does not have. It knows no
 * product codes and issues no registration numbers, so activation is always refused; getMd5 and
 * encryptString do their real work.
 */
package com.lorlatec.video.repair.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class KernelRegistrationUtil {

    private KernelRegistrationUtil() {
    }

    /**
     * No product codes are known here; only those set through KVR_LICENSE_PRODUCT_CODES are offered.
     */
    public static String getProductCode(String licType, String duration) {
        return "";
    }

    /**
     * Refuses: the result starts with a space, which a trimmed password never does, so no typed
     * password, an empty one included, can equal it.
     */
    public static String getRegistrationNumber(String email, String productCode) {
        return " ";
    }

    /**
     * AES-GCM encryption of the text under a random IV, returned as URL-safe Base64 of IV and
     * cipher text.
     */
    public static String encryptString(String text) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256")
                    .digest("activation-token".getBytes(StandardCharsets.UTF_8));
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] token = ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array();
            return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt the activation token", e);
        }
    }

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String getMd5(String text) {
        try {
            return HexFormat.of().formatHex(
                    MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException("MD5 is not available", e);
        }
    }
}
