/*
 * Checks that CryptographicUtils Base64 ciphertext decrypts only under the DES key that made it,
 * that text and primitive numbers hash to fixed bytes, and where disturb puts a salt.
 */
package org.xx.armory.commons;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class CryptographicUtilsTest {
    /**
     * DES keys are eight bytes long; the two keys differ, so decrypting with WRONG_KEY has to fail
     * with CryptographicException.
     */
    private static final SecretKey KEY = new SecretKeySpec("01234567".getBytes(StandardCharsets.US_ASCII), "DES");
    private static final SecretKey WRONG_KEY = new SecretKeySpec("76543210".getBytes(StandardCharsets.US_ASCII), "DES");

    @Test
    void encryptsAndDecryptsWithTheSameKeyOnly() {
        final String encrypted = CryptographicUtils.encryptWithBase64("hello, 世界", KEY);
        assertEquals("hello, 世界", CryptographicUtils.decryptWithBase64(encrypted, KEY));
        assertThrows(CryptographicException.class, () -> CryptographicUtils.decryptWithBase64(encrypted, WRONG_KEY));
        // A null plaintext encrypts to an empty string instead of failing.
        assertEquals("", CryptographicUtils.encryptWithBase64(null, KEY));
    }

    @Test
    void hashesTextAndNumbers() {
        // The expected value is the well-known SHA-1 test vector for "abc".
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Converter.formatHexString(CryptographicUtils.hash("abc")));
        // Numbers are hashed as their little-endian bytes: int 1 as 1,0,0,0 and long 0x0102 as 2,1
        // followed by six zeros.
        assertArrayEquals(CryptographicUtils.hash(new byte[] {1, 0, 0, 0}), CryptographicUtils.hash(1));
        assertArrayEquals(CryptographicUtils.hash(new byte[] {2, 1, 0, 0, 0, 0, 0, 0}), CryptographicUtils.hash(0x0102L));
    }

    @Test
    void disturbsWithSalt() {
        assertEquals("abXYbcdefgh", CryptographicUtils.disturb("abcdefgh", "XY"));
        assertEquals("aXabc", CryptographicUtils.disturb("abc", "X"));
        assertEquals("ss", CryptographicUtils.disturb(" ", "s"));
        // A blank salt is rejected, while blank text is accepted.
        assertThrows(IllegalArgumentException.class, () -> CryptographicUtils.disturb("abc", " "));
    }
}
