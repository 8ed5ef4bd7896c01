package optimus.webframework.security.utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Decrypts the encrypted request parameter: URL-safe Base64 of a 12-byte IV followed by the
 * AES-GCM cipher text (128-bit tag) of a query string such as
 * tenantId=default&amp;username=u&amp;password=p (UTF-8, each value URL-encoded). The AES key is
 * the Base64 value of the setting security.encrypted-parameter.key.
 */
@Component
public class RequestParameterDecryptionUtils {

	private static final int IV_LENGTH = 12;

	private static byte[] key;

	@Value("${security.encrypted-parameter.key:}")
	public void setKey(String base64Key) {
		key = base64Key.isEmpty() ? null : Base64.getDecoder().decode(base64Key);
	}

	/**
	 * Bad input raises InvalidCipherTextException (wrong key or changed data), DataLengthException
	 * or IllegalStateException (no key, not Base64, or too short).
	 */
	public static Map<String, String> getRequestParameter(String encryptedParameter) throws InvalidCipherTextException {
		if (key == null) {
			throw new IllegalStateException("No key for encrypted parameters");
		}
		byte[] data;
		try {
			data = Base64.getUrlDecoder().decode(encryptedParameter);
		} catch (IllegalArgumentException x) {
			throw new IllegalStateException("Encrypted parameter not Base64", x);
		}
		if (data.length < IV_LENGTH) {
			throw new IllegalStateException("Encrypted parameter too short");
		}
		GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
		cipher.init(false, new AEADParameters(new KeyParameter(key), 128, Arrays.copyOf(data, IV_LENGTH)));
		byte[] plain = new byte[cipher.getOutputSize(data.length - IV_LENGTH)];
		int length = cipher.processBytes(data, IV_LENGTH, data.length - IV_LENGTH, plain, 0);
		length += cipher.doFinal(plain, length);

		Map<String, String> result = new LinkedHashMap<String, String>();
		for (String pair : new String(plain, 0, length, StandardCharsets.UTF_8).split("&")) {
			int index = pair.indexOf('=');
			if (index > 0) {
				result.put(decode(pair.substring(0, index)), decode(pair.substring(index + 1)));
			}
		}
		return result;
	}

	private static String decode(String value) {
		return java.net.URLDecoder.decode(value, StandardCharsets.UTF_8);
	}
}
