/*
 * Stand-in for the maker's crypto library, which no package registry serves: a small working
 * replacement with only the members this module calls. It encrypts text with AES-GCM under the
 * Base64 key of the system property crypto.key (or the environment variable CRYPTO_KEY) and writes
 * Base64 text of the random IV followed by the cipher text.
 */
package com.neuralt.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtil {

	private static final int IV_LENGTH = 12;
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String text) {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		byte[] data = crypt(Cipher.ENCRYPT_MODE, iv, text.getBytes(StandardCharsets.UTF_8));
		byte[] result = Arrays.copyOf(iv, IV_LENGTH + data.length);
		System.arraycopy(data, 0, result, IV_LENGTH, data.length);
		return Base64.getEncoder().encodeToString(result);
	}

	public static String decrypt(String encryptedText) {
		byte[] data = Base64.getDecoder().decode(encryptedText);
		if (data.length < IV_LENGTH) {
			throw new IllegalArgumentException("Encrypted text too short");
		}
		return new String(crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(data, IV_LENGTH),
				Arrays.copyOfRange(data, IV_LENGTH, data.length)), StandardCharsets.UTF_8);
	}

	private static byte[] crypt(int mode, byte[] iv, byte[] data) {
		String key = System.getProperty("crypto.key", System.getenv("CRYPTO_KEY"));
		if (key == null) {
			throw new IllegalStateException("No key: set crypto.key or CRYPTO_KEY");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(mode, new SecretKeySpec(Base64.getDecoder().decode(key), "AES"), new GCMParameterSpec(128, iv));
			return cipher.doFinal(data);
		} catch (GeneralSecurityException x) {
			throw new IllegalArgumentException("Failed to " + (mode == Cipher.ENCRYPT_MODE ? "encrypt" : "decrypt"), x);
		}
	}
}
