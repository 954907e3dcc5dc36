/*
 * Encrypts and decrypts strings and bytes with one key and IV that are fixed at construction. The
 * key bytes are hashed and the cipher pair is built once; encrypt then turns UTF-8 text into
 * Base64 ciphertext, and decrypt and decryptBytes reverse it. Every public method returns null for
 * null input, or when the cipher or decoding throws, so callers must treat null as failure.
 */
package live.vvid.util;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final byte[] KEY = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private static final byte[] IV = new byte[]{
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0};

    private Cipher encryptCipher;
    private Cipher decryptCipher;

    public AesCipher() {
        this("AES/CBC/PKCS5Padding", KEY);
    }

    public AesCipher(String mode, byte[] key) {
        try {
            // The AES key is the first 16 bytes of the SHA-256 digest of the given key, so a key
            // of any length becomes a 16-byte AES-128 key; for example, a 5-byte key still yields
            // 16 bytes.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(key);
            byte[] bytes = digest.digest();
            byte[] keyBytes = new byte[16];
            System.arraycopy(bytes, 0, keyBytes, 0, keyBytes.length);
            SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");

            // Both ciphers are created once and reused for every call. doFinal resets each one, so
            // every call starts from the same initial state and calls do not depend on one
            // another.
            encryptCipher = Cipher.getInstance(mode);
            encryptCipher.init(Cipher.ENCRYPT_MODE, keySpec, new IvParameterSpec(IV));

            decryptCipher = Cipher.getInstance(mode);
            decryptCipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(IV));
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        }
    }

    public String encrypt(String text) {
        String encodedString = null;

        if(text != null) {
            try {
                byte[] encoded = encryptCipher.doFinal(text.getBytes("UTF-8"));
                encodedString = new String(Base64Util.encode(encoded));
            } catch (Exception e) { }
        }

        return encodedString;
    }

    public String decrypt(String base64String) {
        String uncipheredString = null;

        if (base64String != null) {
            try {
                byte[] base64decodedString = Base64Util.decode(base64String);
                // The input must be Base64 of ciphertext made with the same key, mode and IV. A
                // mismatch or padding failure returns null rather than throwing.
                byte[] decoded = decryptCipher.doFinal(base64decodedString);
                uncipheredString = new String(decoded, "UTF-8");
            } catch (Exception e) {

            }
        }

        return uncipheredString;
    }

    public byte[] decryptBytes(byte[] encryptedBytes) {
        byte[] bytes = null;

        if(encryptedBytes != null) {
            try {
                // Unlike decrypt, this takes raw bytes and returns raw bytes, with no Base64 or
                // UTF-8 step.
                bytes = decryptCipher.doFinal(encryptedBytes);
            } catch (Exception e) {

            }
        }

        return bytes;
    }
}
