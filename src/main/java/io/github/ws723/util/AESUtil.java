/*
 * Encrypts and decrypts strings with AES-GCM under one 128-bit key that is generated once per
 * class load. Only the same loaded class can read a ciphertext back, and a restart makes all
 * earlier ciphertexts unreadable. encrypt puts a fresh random IV in front and Base64-encodes the
 * whole; decrypt splits the IV off again.
 */
package io.github.ws723.util;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * AES加解密(GCM模式，密文前置随机IV)，密钥在类加载时生成
 */
public class AESUtil {

    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * decrypt takes exactly this many leading bytes as the IV, so both methods must use the same
     * length.
     */
    private static final int IV_LENGTH = 12;
    private static final SecretKey KEY;

    static {
        try {
            KeyGenerator generator = KeyGenerator.getInstance(ALGORITHM);
            generator.init(128);
            KEY = generator.generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String encrypt(String content) throws Exception {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        // doFinal appends the 128-bit tag, so the output is IV + plaintext + 16 bytes. For
        // example, "abc" gives 12+3+16 = 31 bytes, which is 44 Base64 characters.
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
        // A null content throws here instead of returning null.
        byte[] encrypted = cipher.doFinal(content.getBytes(StandardCharsets.UTF_8));
        byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
        System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
        return Base64.getEncoder().encodeToString(result);
    }

    /**
     * 解密，无法解密时返回null
     */
    public static String decrypt(String content) {
        try {
            byte[] bytes = Base64.getDecoder().decode(content);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, bytes, 0, IV_LENGTH));
            return new String(cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Every failure comes here as null: null or non-Base64 input, fewer than 12 bytes, or
            // a ciphertext whose tag does not match this key.
            return null;
        }
    }

}
