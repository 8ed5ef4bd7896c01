/*
 * Implements persistent remember-me login for Spring Security. When an interactive login asks for
 * it, a random series and token pair is stored through RememberMeTokenRepository and sent to the
 * browser as a cookie. On later requests autoLogin decodes that cookie, looks up the series,
 * checks the token and its age, rotates the token, reissues the cookie, and rebuilds a TenantUser
 * from the user, tenant and settings services. A known series whose stored token differs from the
 * cookie's is deleted and reported as cookie theft. Logout and failed logins clear the cookie, and
 * logout also deletes the stored record.
 */
package optimus.webframework.security.rememberme;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.i18n.SecurityMessageSource;
import optimus.webframework.security.core.web.auth.TenantRememberMeAuthenticationToken;
import optimus.webframework.security.model.RememberMeToken;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserSettings;
import optimus.webframework.security.service.UserDetailsService;
import optimus.webframework.security.service.UserSettingsService;
import optimus.webframework.security.utils.SecurityUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.authentication.RememberMeAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.security.web.authentication.logout.LogoutHandler;
import org.springframework.security.web.authentication.rememberme.CookieTheftException;
import org.springframework.security.web.authentication.rememberme.InvalidCookieException;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class PersistentRememberMeServices implements RememberMeServices, LogoutHandler {
	private static final String COOKIE_STOLEN_CODE ="security.rememberMeServices.cookieStolen";
	private static final String COOKIE_STOLEN_MSG ="Remember-me token mismatch implies a previous cookie theft attack.";
	private static final String TOKEN_DELIMITER = ":";
	private static final String DEFAULT_PARAM_NAME = "remember-me";
	private static final String DEFAULT_COOKIE_NAME = "remember-me";
	/**
	 * Default lifetime in seconds (1209600 = 14 days). It is used both as the cookie max age and
	 * to expire stored tokens, measured from their last use.
	 */
	private static final int DEFAULT_VALIDITY_PERIOD = 1209600;
	/**
	 * Passed into each TenantRememberMeAuthenticationToken that autoLogin builds.
	 */
	private String key;
	private final SecureRandom random;
	private int validityPeriod = DEFAULT_VALIDITY_PERIOD;
	/**
	 * Request parameter that loginSuccess reads to decide whether to remember the user.
	 */
	private String paramName = DEFAULT_PARAM_NAME;
	private String cookieName = DEFAULT_COOKIE_NAME;
	private final UserDetailsService userDetailsService;
	private final UserSettingsService userSettingsService;
	private final RememberMeTokenRepository rememberMeTokenRepository;
	private final WebAuthenticationDetailsSource authenticationDetailsSource;
	private final MessageSourceAccessor messages = SecurityMessageSource.getAccessor();
	private static final Logger logger = LoggerFactory.getLogger(PersistentRememberMeServices.class);


	/**
	 * All four arguments are required. The SecureRandom and the details source created here are
	 * reused for every request.
	 */
	public PersistentRememberMeServices(String key, UserDetailsService userDetailsService, UserSettingsService userSettingsService, RememberMeTokenRepository rememberMeTokenRepository) {
		Assert.hasText(key, "'key' must not be null or empty");
		Assert.notNull(userDetailsService, "'userDetailsService' must not be null");
		Assert.notNull(userSettingsService, "'userSettingsService' must not be null");
		Assert.notNull(rememberMeTokenRepository, "'rememberMeTokenRepository' must not be null");
		this.key = key;
		this.random = new SecureRandom();
		this.userDetailsService = userDetailsService;
		this.userSettingsService = userSettingsService;
		this.rememberMeTokenRepository = rememberMeTokenRepository;
		this.authenticationDetailsSource = new WebAuthenticationDetailsSource();
	}

	public void setCookieName(String cookieName) {
		Assert.hasText(cookieName, "'cookieName' must not be null or empty");
		this.cookieName = cookieName;
	}

	public void setValidityPeriod(int validityPeriod) {
		Assert.isTrue(validityPeriod > 0, "'validityPeriod' must be greater than zero");
		this.validityPeriod = validityPeriod;
	}

	/**
	 * Returns an authenticated token or null. A cookie that is blank, malformed, unknown or
	 * expired, or that belongs to a disabled, expired or locked account, leads to null plus a
	 * cancelling cookie. Only a token mismatch propagates, as CookieTheftException. Rotation
	 * happens before the account checks, so the stored record is already updated when a check
	 * fails.
	 */
	@SuppressWarnings("resource")
	public Authentication autoLogin(HttpServletRequest request, HttpServletResponse response) {
		String cookieValue = this.getRememberMeCookie(request);
		if (cookieValue != null) {
			logger.debug("Remember-me cookie detected");
			// getRememberMeCookie returns null only when no cookie of that name exists, so this
			// branch handles a cookie sent with a blank value.
			if (!StringUtils.hasText(cookieValue)) {
				logger.debug("Remember-me cookie is empty");
				cancelRememberMeCookie(request, response);
				return null;
			}
			try {
				RememberMeToken rmToken = getPersistentToken(decodeRememberMeCookie(cookieValue));
				// Rotate the token on every successful use
				rmToken.setLastUsed(new Date());
				rmToken.setToken(generateTokenData());
				rmToken.setIpAddress(request.getRemoteAddr());
				rmToken.setUserAgent(request.getHeader("User-Agent"));
				try {
					// The update must be stored before the new cookie goes out. Any copy of the
					// previous cookie then carries a token that no longer matches, and reusing it
					// triggers the theft branch.
					this.rememberMeTokenRepository.updateToken(rmToken);
					this.addRememberMeCookie(request, response, rmToken);
				} catch (Exception x) {
					logger.error("Failed to update remember-me token", x);
					// Rethrown as a plain Exception so the generic catch below clears the cookie
					// and returns null.
					throw new Exception("Failed to update remember-me token");
				}
				User user = this.userDetailsService.getUser(rmToken.getTenantId(), rmToken.getUsername());
				if(!user.isAccountEnabled())
					throw new Exception("User account is disabled");
				if(user.isAccountExpired())
					throw new Exception("User account is expired");
				if(user.isAccountLocked())
					throw new Exception("User account is locked");
				logger.debug("Remember-me cookie accepted");
				// Settings are optional: on failure properties stays null and createUserDetails
				// leaves the profile image unset.
				Properties properties = null;
				try {
					properties = this.userSettingsService.getSettings(user.getTenantId(), user.getUsername());
				} catch (Exception x) {
					logger.debug("Failed to read user settings", x);
				}
				Tenant tenant = this.userDetailsService.getTenant(rmToken.getTenantId());
				UserDetails userDetails = this.createUserDetails(tenant, user, properties);
				RememberMeAuthenticationToken result = new TenantRememberMeAuthenticationToken(this.key, userDetails, userDetails.getAuthorities());
				result.setDetails(this.authenticationDetailsSource.buildDetails(request));
				return result;
			} catch (CookieTheftException x) {
				// getSession() creates a session if none exists before the exception is handed to
				// SecurityUtils.saveException. The exception is then rethrown to the caller.
				request.getSession();
				SecurityUtils.saveException(request, x);
				cancelRememberMeCookie(request, response);
				throw x;
			} catch (Exception x) {
				// Reached for InvalidCookieException, an unknown series, expiry and the account
				// checks above.
				logger.debug("Failed to process remember-me cookie", x);
				this.cancelRememberMeCookie(request, response);
				return null;
			}
		}
		logger.debug("No remember-me cookie detected");
		return null;
	}

	/**
	 * Clears the cookie after a failed interactive login. Any stored record is left in place.
	 */
	public void loginFail(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Interactive login attempt was unsuccessful.");
		this.cancelRememberMeCookie(request, response);
	}

	/**
	 * Only a parameter value of 1, or on, yes or true in any letter case, creates a new series. A
	 * principal that is not a TenantUser is ignored, and repository or cookie errors are logged
	 * without affecting the login.
	 */
	public void loginSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
		String paramValue = request.getParameter(paramName);
		if (StringUtils.hasText(paramValue)) {
			if (paramValue.equals("1") || paramValue.equalsIgnoreCase("on") || paramValue.equalsIgnoreCase("yes") || paramValue.equalsIgnoreCase("true")) {
				Object principal = authentication.getPrincipal();
				if (principal instanceof TenantUser) {
					TenantUser user = (TenantUser) principal;
					RememberMeToken rmToken = new RememberMeToken();
					rmToken.setSeries(this.generateSeriesData());
					rmToken.setToken(this.generateTokenData());
					rmToken.setTenantId(user.getTenantId());
					rmToken.setUsername(user.getUsername());
					rmToken.setIpAddress(request.getRemoteAddr());
					rmToken.setUserAgent(request.getHeader("User-Agent"));
					rmToken.setLastUsed(new Date());
					try {
						this.rememberMeTokenRepository.createToken(rmToken);
						this.addRememberMeCookie(request, response, rmToken);
					} catch (Exception x) {
						logger.error("Failed to create remember-me cookie", x);
					}
				}
			} else {
				logger.debug("Remember-me not requested");
			}
		} else {
			logger.debug("Remember-me not requested");
		}
	}

	/**
	 * Deletes the stored record when the cookie decodes and validates. Every failure is ignored;
	 * for example, an expired record is not deleted here because getPersistentToken throws before
	 * returning it. The cookie is cancelled in all cases.
	 */
	@Override
	public void logout(HttpServletRequest request, HttpServletResponse response, Authentication authentication) {
		String cookieValue = this.getRememberMeCookie(request);
		if (cookieValue != null && StringUtils.hasText(cookieValue)) {
			try {
				RememberMeToken rmToken = getPersistentToken(decodeRememberMeCookie(cookieValue));
				this.rememberMeTokenRepository.deleteToken(rmToken);
			} catch (Exception x) {
			}
		}
		cancelRememberMeCookie(request, response);
	}

	/**
	 * The value is the encoded series and token pair. The path is the application context, so the
	 * cookie is sent with every request to the application.
	 */
	private void addRememberMeCookie(HttpServletRequest request, HttpServletResponse response, RememberMeToken token) {
		logger.debug("Adding remember-me cookie");
		Cookie cookie = new Cookie(cookieName, encodeRememberMeCookie(new String[] { token.getSeries(), token.getToken() }));
		cookie.setHttpOnly(true);
		cookie.setMaxAge(validityPeriod);
		cookie.setPath(this.getContextPath(request));
		response.addCookie(cookie);
	}

	/**
	 * A null value with max age 0 tells the browser to drop the cookie. Name and path must match
	 * addRememberMeCookie, or a different cookie would be targeted.
	 */
	private void cancelRememberMeCookie(HttpServletRequest request, HttpServletResponse response) {
		logger.debug("Cancelling remember-me cookie");
		Cookie cookie = new Cookie(cookieName, null);
		cookie.setMaxAge(0);
		cookie.setHttpOnly(true);
		cookie.setPath(this.getContextPath(request));
		response.addCookie(cookie);
	}

	private String getRememberMeCookie(HttpServletRequest request) {
		Cookie[] cookies = request.getCookies();
		if (cookies == null || cookies.length == 0)
			return null;
		for (Cookie cookie : cookies) {
			if (cookieName.equals(cookie.getName()))
				return cookie.getValue();
		}
		return null;
	}

	/**
	 * Each part is URL-encoded so its characters cannot be confused with the ':' delimiter. The
	 * joined text is then Base64-encoded and its trailing '=' padding removed; for example, parts
	 * ab and c join to ab:c, which encodes to YWI6Yw== and is sent as YWI6Yw.
	 */
	private String encodeRememberMeCookie(final String[] cookieTokens) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < cookieTokens.length; i++) {
			try {
				sb.append(URLEncoder.encode(cookieTokens[i], StandardCharsets.UTF_8.toString()));
			} catch (UnsupportedEncodingException x) {
				logger.error(x.getMessage(), x);
			}
			if (i < (cookieTokens.length - 1)) {
				sb.append(TOKEN_DELIMITER);
			}
		}
		String cookieValue = new String(Base64.getEncoder().encode(sb.toString().getBytes()));
		return StringUtils.trimTrailingCharacter(cookieValue, '=');
	}

	/**
	 * The padding loop re-reads the growing length on each pass. YWI6Yw (6 characters) gets two
	 * '=' because 6%4=2 and then 7%4=3 stops at i=2; a 7-character value gets one, and a length
	 * divisible by 4 gets none. The decoded text is then split on ':' and each part URL-decoded in
	 * place.
	 */
	private String[] decodeRememberMeCookie(String cookieValue) {
		// Restore the Base64 padding that was trimmed when encoding
		for (int i = 0; i < cookieValue.length() % 4; i++) {
			cookieValue = cookieValue + "=";
		}
		String cookieText;
		try {
			cookieText = new String(Base64.getDecoder().decode(cookieValue.getBytes()));
		} catch (IllegalArgumentException x) {
			throw new InvalidCookieException("Remember-me cookie '" + cookieValue + "' was not Base64 encoded");
		}
		// A decoded text with no ':' or with several gives a part count other than 2, which
		// getPersistentToken rejects.
		String[] cookieTokens = StringUtils.delimitedListToStringArray(cookieText, TOKEN_DELIMITER);
		for (int i = 0; i < cookieTokens.length; i++) {
			try {
				cookieTokens[i] = URLDecoder.decode(cookieTokens[i], StandardCharsets.UTF_8.toString());
			} catch (UnsupportedEncodingException x) {
				logger.error(x.getMessage(), x);
			}
		}
		return cookieTokens;
	}

	/**
	 * Checks run in order: part count, series lookup, token match, then age. Because the theft
	 * check comes before the expiry check, a mismatched token deletes the record even when it has
	 * already expired.
	 */
	private RememberMeToken getPersistentToken(String[] cookieTokens) {
		if (cookieTokens.length != 2) {
			throw new InvalidCookieException("Remember-me cookie must contain 2 tokens, but contains '" + Arrays.asList(cookieTokens) + "'");
		}
		String cookieSeries = cookieTokens[0];
		String cookieToken = cookieTokens[1];
		RememberMeToken rmToken = this.rememberMeTokenRepository.getToken(cookieSeries);
		if (rmToken == null) {
			throw new RememberMeAuthenticationException("No remember-me token found for series " + cookieSeries);
		}
		// A known series with a wrong token means the cookie was reused after rotation
		if (!cookieToken.equals(rmToken.getToken())) {
			this.rememberMeTokenRepository.deleteToken(rmToken);
			throw new CookieTheftException(messages.getMessage(COOKIE_STOLEN_CODE, COOKIE_STOLEN_MSG));
		}
		// The cast to long keeps the seconds-to-milliseconds conversion from overflowing int. For
		// 30 days, 2592000 * 1000 = 2592000000, which exceeds Integer.MAX_VALUE.
		long expiresAt = ((long)validityPeriod * 1000) + rmToken.getLastUsed().getTime();
		if (expiresAt < System.currentTimeMillis()) {
			throw new RememberMeAuthenticationException("Remember-me token is expired");
		}
		return rmToken;
	}

	private String getContextPath(HttpServletRequest request) {
		String contextPath = request.getContextPath();
		// The root application reports an empty context path, which is mapped to / so the cookie
		// covers the whole site.
		return contextPath.length() > 0 ? contextPath : "/";
	}

	/**
	 * 20 random bytes Base64-encode to 28 characters. The series identifies the record and stays
	 * fixed across rotations, while the value from generateTokenData is replaced on each use.
	 */
	private String generateSeriesData() {
		byte[] newSeries = new byte[20];
		this.random.nextBytes(newSeries);
		return new String(Base64.getEncoder().encode(newSeries));
	}

	private String generateTokenData() {
		byte[] newToken = new byte[20];
		this.random.nextBytes(newToken);
		return new String(Base64.getEncoder().encode(newToken));
	}

	/**
	 * The display name falls back from full name, to first plus last name, to username. A user
	 * with only firstname Ann gives "Ann ", trimmed to Ann. With neither name, the lone space
	 * fails hasText, so the username is used. A blank profile image setting becomes null.
	 */
	private UserDetails createUserDetails(Tenant tenant, User user, Properties properties) {
		String displayName = user.getFullname();
		if (!StringUtils.hasText(displayName)) {
			displayName = Objects.toString(user.getFirstname(), "") + " " + Objects.toString(user.getLastname(), "");
		}
		if (!StringUtils.hasText(displayName)) {
			displayName = user.getUsername();
		}
		String profileImage = null;
		if(properties != null) {
			profileImage = properties.getProperty(UserSettings.PROFILE_IMAGE);
			if(!StringUtils.hasText(profileImage))
				profileImage = null;
		}
		// The three constant true flags and the negated password-expired flag go to TenantUser as
		// they are; the enabled, expired and locked checks were already made in autoLogin.
		return new TenantUser(tenant.getTenantId(), tenant.getTenantName(), user.getUsername(), user.getPassword(), displayName.trim(),
				profileImage, user.getMaxSessions(), true, true, true, !user.isPasswordExpired(), this.getGrantedAuthorities(user));
	}

	/**
	 * Converts permission strings to authorities in list order and skips repeats through
	 * SimpleGrantedAuthority equality. Null permissions give an empty list.
	 */
	private List<GrantedAuthority> getGrantedAuthorities(User user) {
		List<GrantedAuthority> authorities = new ArrayList<GrantedAuthority>();
		List<String> permissions = user.getPermissions();
		if (permissions != null) {
			for (String permission : permissions) {
				SimpleGrantedAuthority authority = new SimpleGrantedAuthority(permission);
				if (!authorities.contains(authority)) {
					authorities.add(authority);
				}
			}
		}
		return authorities;
	}
}
