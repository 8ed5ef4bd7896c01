package optimus.webframework.security.password;

import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;

/** 
* Wrapper around Spring's BCryptPasswordEncoder that substitutes a fixed
* placeholder value for null or zero-length raw passwords.
*/
public class PasswordEncoder {
	
	/**
	 * Both encode and matches substitute this value, so null and empty input hash and match the
	 * same way.
	 */
	private static final String NO_PASSWORD = "noPassword\n";
	
	private BCryptPasswordEncoder encoder;

	public PasswordEncoder() {
		// BCrypt salts every hash, so encoding the same input twice gives different strings;
		// compare with matches, never equals.
		encoder = new BCryptPasswordEncoder();
	}

	/**
	 * Hashes the given raw password with BCrypt.
	 * A null or zero-length rawPassword is replaced by NO_PASSWORD before hashing.
	 * @param	rawPassword	Either a raw (cleartext) password or a password hint.
	 * @return	The BCrypt hash.
	 */
	public String encode(CharSequence rawPassword) {
		if ((rawPassword == null) ||
				(rawPassword.length() == 0)) {
			// An actual password equal to NO_PASSWORD therefore cannot be told apart from an empty
			// one.
			rawPassword = NO_PASSWORD;
		}
		return encoder.encode(rawPassword);
	}

	/**
	 * Applies BCrypt's matches method against encodedPassword.
	 * A null or zero-length rawPassword is replaced by NO_PASSWORD before matching.
	 * @param	rawPassword	Either a raw (cleartext) password or a password hint.
	 * @param	encodedPassword	The stored BCrypt hash.
	 * @return	Boolean indicating whether rawPassword matches encodedPassword.
	 */
	public boolean matches(CharSequence rawPassword, String encodedPassword) {
		if ((rawPassword == null) || 
				(rawPassword.length() == 0)) {
			// This must mirror the substitution in encode, or a hash made from an empty password
			// would never match again.
			rawPassword = NO_PASSWORD;
		}
		return encoder.matches(rawPassword, encodedPassword);
	}


}
