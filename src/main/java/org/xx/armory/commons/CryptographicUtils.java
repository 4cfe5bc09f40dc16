package org.xx.armory.commons;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class provides cryptographic related functions.
 */
public final class CryptographicUtils {

    /**
     * Encrypt and decrypt share this transformation. Changing it makes previously encrypted data
     * unreadable.
     */
    private static final String ENCRYPT_DECRYPT_ALGORITHM = "DES/ECB/PKCS5Padding";
    /**
     * Changing the algorithm changes every hash produced, so stored hash values stop matching.
     */
    private static final String HASH_ALGORITHM = "SHA-1";

    private static final Logger LOGGER = LoggerFactory.getLogger(CryptographicUtils.class);

    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptographicUtils() {
        throw new UnsupportedOperationException();
    }

    /**
     * Encrypts the text into text with base64 by specified key.
     *
     * @param text
     *         the text.
     * @param key
     *         the secret key.
     * @return the encrypted text with base64.
     */
    public static String encryptWithBase64(String text, SecretKey key) {
        return encryptWithBase64(text, StandardCharsets.UTF_8, key);
    }

    /**
     * Decrypts the text with base64 into plain text by specified key.
     *
     * @param text
     *         the text with base64.
     * @param key
     *         the secret key.
     * @return the decrypted text.
     */
    public static String decryptWithBase64(String text, SecretKey key) {
        return decryptWithBase64(text, StandardCharsets.UTF_8, key);
    }

    /**
     * Encrypts the text with specified character set into text with base64 by specified key.
     *
     * @param text
     *         the text.
     * @param charset
     *         the character set.
     * @param key
     *         the secret key.
     * @return the encrypted text with base64.
     */
    public static String encryptWithBase64(String text, Charset charset, SecretKey key) {
        // Null and empty text both return "" without using the key, so a bad key goes unnoticed
        // for such input. Decrypting "" also returns "", so the round trip holds.
        if (text == null || text.isEmpty()) {
            return "";
        }

        try (ByteArrayInputStream src = new ByteArrayInputStream(text.getBytes(charset));
                ByteArrayOutputStream dst = new ByteArrayOutputStream()) {
            encrypt(src, dst, key);
            return Base64.getEncoder().encodeToString(dst.toByteArray());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Decrypts the text with base64 into text with specified character set by specified key.
     *
     * @param text
     *         the text with base64.
     * @param charset
     *         the character set.
     * @param key
     *         the secret key.
     * @return the decrypted text.
     */
    public static String decryptWithBase64(String text, Charset charset, SecretKey key) {
        if (text == null || text.isEmpty()) {
            return "";
        }

        // Malformed Base64 makes the decoder throw IllegalArgumentException before any cipher
        // work.
        final byte[] bytes = Base64.getDecoder().decode(text);
        try (ByteArrayInputStream src = new ByteArrayInputStream(bytes);
                ByteArrayOutputStream dst = new ByteArrayOutputStream()) {
            decrypt(src, dst, key);
            // The charset must be the one used when encrypting, or the text comes back garbled.
            return new String(dst.toByteArray(), charset);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Reads plain data from the source input stream and encrypts the data to the destination output stream by specified
     * key.
     *
     * @param src
     *         the source input stream.
     * @param dst
     *         the destination output stream.
     * @param key
     *         the secret key.
     */
    public static void encrypt(InputStream src, OutputStream dst, SecretKey key) {
        Validators.notNull(src, "src");
        Validators.notNull(dst, "dst");
        Validators.notNull(key, "key");

        // The buffer size only affects chunking. Cipher.update holds back partial blocks, so the
        // output is the same for any size.
        final int BUFFER_SIZE = 128;

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ENCRYPT_DECRYPT_ALGORITHM);
            // A missing algorithm is reported as IllegalStateException, and a key the cipher
            // rejects as IllegalArgumentException.
            cipher.init(Cipher.ENCRYPT_MODE, key, RANDOM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            throw new IllegalStateException(ex);
        } catch (InvalidKeyException ex) {
            throw new IllegalArgumentException("illegal key", ex);
        }

        try {
            final byte[] buf = new byte[BUFFER_SIZE];
            // Neither stream is closed here; the caller owns both. update may return an empty
            // array while it holds a partial block.
            int readLength = src.read(buf);
            while (readLength != -1) {
                dst.write(cipher.update(buf, 0, readLength));
                readLength = src.read(buf);
            }
            try {
                // doFinal emits the last padded block. Even an empty source yields one full block
                // of padding.
                dst.write(cipher.doFinal());
            } catch (IOException ex) {
                throw new UncheckedIOException(ex);
            } catch (GeneralSecurityException ex) {
                throw new CryptographicException(ex);
            }
            dst.flush();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Reads encrypted data from the source input stream and decrypts the data to the destination output stream by
     * specified key.
     *
     * @param src
     *         the source input stream.
     * @param dst
     *         the destination output stream.
     * @param key
     *         the secret key.
     */
    public static void decrypt(InputStream src, OutputStream dst, SecretKey key) {
        Validators.notNull(src, "src");
        Validators.notNull(dst, "dst");
        Validators.notNull(key, "key");

        final int BUFFER_SIZE = 128;

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(ENCRYPT_DECRYPT_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, key, RANDOM);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException ex) {
            throw new IllegalStateException(ex);
        } catch (InvalidKeyException ex) {
            throw new IllegalArgumentException("illegal key", ex);
        }
        try {
            final byte[] buf = new byte[BUFFER_SIZE];
            int readLength = src.read(buf);
            while (readLength != -1) {
                dst.write(cipher.update(buf, 0, readLength));
                readLength = src.read(buf);
            }
            try {
                // doFinal checks and strips the padding. Data that is truncated, corrupt or
                // decrypted with the wrong key typically fails here and surfaces as a
                // CryptographicException.
                dst.write(cipher.doFinal());
            } catch (GeneralSecurityException ex) {
                throw new CryptographicException(ex);
            }
            dst.flush();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Computes hashes of byte data.
     *
     * @param src
     *         the data.
     * @return the hash bytes.
     */
    public static byte[] hash(byte[] src) {
        final MessageDigest md;
        try {
            md = MessageDigest.getInstance(HASH_ALGORITHM);
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
        // Null hashes exactly like an empty array, so hash((byte[]) null) equals hash(new
        // byte[0]).
        if (src != null) {
            md.update(src);
            return md.digest();
        } else {
            return md.digest(new byte[] {});
        }
    }

    /**
     * Computes hashes of a <code>long</code> number.
     *
     * @param value
     *         the <code>long</code> number.
     * @return the hash bytes.
     */
    public static byte[] hash(long value) {
        // The bytes are little-endian, lowest byte first: 0x0102L becomes {0x02, 0x01, 0, 0, 0, 0,
        // 0, 0}. Changing this order changes every hash. Also, hash(1) and hash(1L) differ because
        // the byte arrays differ in length.
        final byte[] src = {
                (byte) ((value) & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff),
                (byte) ((value >> 32) & 0xff),
                (byte) ((value >> 40) & 0xff),
                (byte) ((value >> 48) & 0xff),
                (byte) ((value >> 56) & 0xff)
        };
        return hash(src);
    }

    /**
     * Computes hashes of an <code>int</code> number.
     *
     * @param value
     *         the <code>int</code> number.
     * @return the hash bytes.
     */
    public static byte[] hash(int value) {
        final byte[] src = {
                (byte) ((value) & 0xff),
                (byte) ((value >> 8) & 0xff),
                (byte) ((value >> 16) & 0xff),
                (byte) ((value >> 24) & 0xff)
        };

        return hash(src);
    }

    /**
     * Computes hashes of a string.
     *
     * @param text
     *         the string.
     * @param charset
     *         the character set.
     * @return the hash bytes.
     */
    public static byte[] hash(String text, Charset charset) {
        Validators.notNull(charset, "charset");
        if (text == null) {
            // The cast selects the byte[] overload, so null text hashes like an empty string.
            return hash((byte[]) null);
        } else {
            return hash(text.getBytes(charset));
        }
    }

    /**
     * Computes hashes of a string.
     *
     * @param text
     *         the string.
     * @return the hash bytes.
     */
    public static byte[] hash(String text) {
        return hash(text, StandardCharsets.UTF_8);
    }

    /**
     * Disturb the string to hide the real string.
     *
     * @param src
     *         the source string.
     * @param salt
     *         the disturb salt.
     * @return the disturbed string.
     */
    public static String disturb(String src, String salt) {
        Validators.notBlank(salt, "salt");

        if (StringUtils.isBlank(src)) {
            // A blank source yields the salt twice.
            return salt + salt;
        }

        // Worked example: "abcdefgh" has length 8, so pos is 8 / 2 - 2 = 2, and salt "X" gives
        // "ab" + "X" + "bcdefgh". The character at pos - 1 appears on both sides of the salt. A
        // length of 6 or less gives pos 1, so "abc" becomes "aXabc". pos is never below 1, so pos
        // - 1 is never negative.
        final int pos = src.length() > 6 ? (src.length() / 2 - 2) : 1;
        return src.substring(0, pos) + salt + src.substring(pos - 1);
    }

}
