/*
 * Encrypts and decrypts strings with AES-GCM under one key derived at construction. Each
 * encryption draws a fresh 12-byte IV and stores it in front of the sealed bytes, and decryption
 * splits that same layout back apart. Both directions go through cipher, so a missing passphrase
 * does not stop construction and only shows up as a GeneralSecurityException when a secret is
 * first encrypted or decrypted.
 */
package oracle.dbtools.baas.crypto;

import jakarta.inject.Inject;
import jakarta.inject.Named;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import oracle.dbtools.plugin.api.di.annotations.Optional;
import oracle.dbtools.plugin.api.di.annotations.Provides;

/**
 * Encrypts and decrypts the secrets that BAAS keeps in the schema, with AES-GCM under a key drawn
 * from the baas.secrets.key setting. Without that setting it can neither encrypt nor decrypt.
 */
@Provides
public class CryptoAgent {

    private final SecretKeySpec key;

    @Inject
    public CryptoAgent(@Optional @Named("baas.secrets.key") String passphrase) {
        // A null passphrase leaves key null, and the failure waits for cipher. SHA-256 always
        // yields 32 bytes, so the key is AES-256 whatever the passphrase's length.
        this.key = passphrase == null ? null : new SecretKeySpec(sha256(passphrase), "AES");
    }

    /**
     * @return the base64 text of the random IV followed by the cipher text
     */
    public String encrypt(String plainText) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        // GCM must never reuse an IV under the same key, so every call draws a new one, which also
        // makes two encryptions of the same text differ.
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        // sealed already ends with the 16-byte GCM tag, so the decoded length is 12 + text bytes +
        // 16.
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
    }

    public String decrypt(String encrypted) throws GeneralSecurityException {
        // Text that is not valid base64 makes decode throw IllegalArgumentException, which is not
        // a GeneralSecurityException.
        byte[] all = Base64.getDecoder().decode(encrypted);
        byte[] iv = Arrays.copyOf(all, IV_LENGTH);
        // Everything after the IV, tag included, is authenticated here, and a wrong key or altered
        // data makes doFinal throw AEADBadTagException.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private Cipher cipher(int mode, byte[] iv) throws GeneralSecurityException {
        if (key == null) {
            throw new GeneralSecurityException("baas.secrets.key is not set");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // 128 is the tag length in bits and matches the tag that encrypt appends.
        cipher.init(mode, key, new GCMParameterSpec(128, iv));
        return cipher;
    }

    private static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();
}
