/*
 * Authenticates a tenant login token against stored tenant and user data, applying lockout rules
 * from per-tenant security settings. authenticate takes tenant ID, username and password from the
 * token or, when all three are empty and an encrypted parameter is present, from its decrypted
 * map. It then loads the tenant and user, rejects disabled or expired accounts, checks a
 * time-based lock, and verifies the password while counting failed attempts. Finally it builds a
 * TenantUser whose authorities are the user's deduplicated permissions. Rejections are raised as
 * Spring AuthenticationException subtypes carrying a message looked up by code.
 */
package optimus.webframework.security.core.auth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import optimus.webframework.core.service.MessageSourceService;
import optimus.webframework.security.config.SecuritySettings;
import optimus.webframework.security.constant.SecurityConstant;
import optimus.webframework.security.core.InvalidEncryptionParameterException;
import optimus.webframework.security.core.TenantNotFoundException;
import optimus.webframework.security.core.TenantUser;
import optimus.webframework.security.core.web.auth.TenantUsernamePasswordAuthenticationToken;
import optimus.webframework.security.model.Tenant;
import optimus.webframework.security.model.User;
import optimus.webframework.security.model.UserSettings;
import optimus.webframework.security.password.PasswordEncoder;
import optimus.webframework.security.service.SecuritySettingsService;
import optimus.webframework.security.service.UserDetailsService;
import optimus.webframework.security.service.UserSettingsService;
import optimus.webframework.security.utils.RequestParameterDecryptionUtils;

import org.bouncycastle.crypto.DataLengthException;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.util.StringUtils;

public class TenantUserAuthenticationProvider implements AuthenticationProvider {

    /**
     * Each code and text pair below is passed to messages.getMessage as a message code together
     * with the English text that goes with it.
     */
    private static String INVALID_TENANT_CODE = "security.authenticationProvider.invalidTenant";
    private static String INVALID_TENANT_MSG = "Invalid tenant ID. Please try again.";

    private static String BAD_CREDENTIALS_CODE = "security.authenticationProvider.badCredentials";
    private static String BAD_CREDENTIALS_MSG = "Invalid username or password. Please try again.";

    private static String ACCOUNT_LOCKED_CODE = "security.authenticationProvider.accountLocked";
    private static String ACCOUNT_LOCKED_MSG = "Your account is locked. Please contact your administrator.";

    private static String ACCOUNT_EXPIRED_CODE = "security.authenticationProvider.accountExpired";
    private static String ACCOUNT_EXPIRED_MSG = "Your account is expired. Please contact your administrator.";

    private static String ACCOUNT_DISABLED_CODE = "security.authenticationProvider.accountDisabled";
    private static String ACCOUNT_DISABLED_MSG = "Your account is disabled. Please contact your administrator.";

    private static String ATTEMPTS_EXCEEDED_CODE = "security.authenticationProvider.attemptsExceeded";
    private static String ATTEMPTS_EXCEEDED_MSG = "Your account has been locked. Please contact your administrator.";

    private static String UNEXPECTED_ERROR_CODE = "security.authenticationProvider.unexpectedError";
    private static String UNEXPECTED_ERROR_MSG = "Unexpected error. Please contact your administrator.";
    
    private static String INVALID_ENCRYPTION_PARAMETER_CODE = "security.authenticationProvider.invalidEncryptedParameter";
    private static String INVALID_ENCRYPTION_PARAMETER_MSG = "Invalid encrypted parameters. Please try again.";

    private static final Logger logger = LoggerFactory.getLogger(TenantUserAuthenticationProvider.class);

    @Autowired
    private MessageSourceService messages;

    @Autowired
    private UserDetailsService userDetailsService;

    @Autowired
    private UserSettingsService userSettingsService;

    @Autowired
    private SecuritySettingsService securitySettingsService;

    /**
     * dummyCheckPassword is a hash computed once when the provider is built and is used only when
     * the username is unknown.
     */
    private final PasswordEncoder passwordEncoder = new PasswordEncoder();
    private final String dummyCheckPassword = passwordEncoder.encode("dummyCheckPassword");

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts the tenant token class and any subclass of it.
        return TenantUsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // Returning null rather than throwing lets the Spring provider manager try other providers
        // for tokens this one does not handle.
        if (!supports(authentication.getClass())) {
            return null;
        }

        String tenantId = getTenantId(authentication);
        String username = getUsername(authentication);
        String password = getPassword(authentication);
        String encryptedParameter = getEncryptedParameter(authentication);
        
        // The encrypted form is used only when all three plain values are empty; if any of them
        // was supplied, the encrypted parameter is ignored.
        if(!encryptedParameter.isEmpty()) {
            if(tenantId.isEmpty() && username.isEmpty() && password.isEmpty()) {
                Map<String, String> requestParameters = null;
                
                try {
                    // Cipher, state and data-length failures become
                    // InvalidEncryptionParameterException; any other error is logged and wrapped
                    // as an internal service failure.
                    requestParameters = RequestParameterDecryptionUtils.getRequestParameter(encryptedParameter);
                }catch(InvalidCipherTextException e) {
                    throw new InvalidEncryptionParameterException(messages.getMessage(INVALID_ENCRYPTION_PARAMETER_CODE, INVALID_ENCRYPTION_PARAMETER_MSG));
                }catch(IllegalStateException e) {
                    throw new InvalidEncryptionParameterException(messages.getMessage(INVALID_ENCRYPTION_PARAMETER_CODE, INVALID_ENCRYPTION_PARAMETER_MSG));
                }catch(DataLengthException e) {
                    throw new InvalidEncryptionParameterException(messages.getMessage(INVALID_ENCRYPTION_PARAMETER_CODE, INVALID_ENCRYPTION_PARAMETER_MSG));
                }catch(Throwable e) {
                    logger.error("Failed to read encryption token data", e);
                    throw new InternalAuthenticationServiceException(
                            messages.getMessage(UNEXPECTED_ERROR_CODE, UNEXPECTED_ERROR_MSG), new Exception("Failed to read encryption token data", e));
                }
                
                tenantId = requestParameters.get(SecurityConstant.TENANT_ID_PARAMETER);
                // A missing tenant ID falls back to the default tenant, but a missing username or
                // password stays null.
                if(tenantId == null) {
                    tenantId = SecurityConstant.DEFAULT_TENANTID;
                }
                
                username = requestParameters.get(SecurityConstant.USERNAME_PARAMETER);
                password = requestParameters.get(SecurityConstant.PASSWORD_PARAMETER);
            }
        }

        Tenant tenant = null;
        User user = null;

        try {
            // An unknown tenant is reported as bad credentials with the invalid-tenant message;
            // any other failure is logged and wrapped.
            tenant = userDetailsService.getTenant(tenantId);
        } catch (TenantNotFoundException x) {
            throw new BadCredentialsException(messages.getMessage(INVALID_TENANT_CODE, INVALID_TENANT_MSG));
        } catch (Throwable x) {
            logger.error("Failed to read tenant data", x);
            throw new InternalAuthenticationServiceException(
                    messages.getMessage(UNEXPECTED_ERROR_CODE, UNEXPECTED_ERROR_MSG),
                    new Exception("Failed to read tenant data", x));
        }

        try {
            user = userDetailsService.getUser(tenantId, username);
        } catch (UsernameNotFoundException x) {
            // Runs one password check against the dummy hash so that an unknown username also
            // costs a hash comparison, like a known one, and the response time does not reveal
            // which usernames exist; the result is ignored.
            passwordEncoder.matches(password, dummyCheckPassword);
            throw new BadCredentialsException(messages.getMessage(BAD_CREDENTIALS_CODE, BAD_CREDENTIALS_MSG));
        } catch (Throwable x) {
            logger.error("Failed to read user details", x);
            throw new InternalAuthenticationServiceException(
                    messages.getMessage(UNEXPECTED_ERROR_CODE, UNEXPECTED_ERROR_MSG),
                    new Exception("Failed to read user details", x));
        }

        // Disabled and expired accounts are rejected here, before any password check, so these
        // outcomes never touch the failed-attempt counter.
        if (!user.isAccountEnabled()) {
            logger.debug("User account is disabled");
            throw new DisabledException(messages.getMessage(ACCOUNT_DISABLED_CODE, ACCOUNT_DISABLED_MSG));
        }

        if (user.isAccountExpired()) {
            logger.debug("User account is expired");
            throw new AccountExpiredException(messages.getMessage(ACCOUNT_EXPIRED_CODE, ACCOUNT_EXPIRED_MSG));
        }

        // Settings are read per tenant; a failure here becomes an AuthenticationServiceException,
        // not the internal variant used above.
        SecuritySettings settings = null;
        try {
            settings = securitySettingsService.getSettings(tenantId);
        } catch (Exception x) {
            logger.error("Failed to read security settings", x);
            throw new AuthenticationServiceException(messages.getMessage(UNEXPECTED_ERROR_CODE, UNEXPECTED_ERROR_MSG),
                    new Exception("Failed to read security settings", x));
        }

        boolean accountLocked = false;
        boolean accountResetted = false;
        // A lock applies only when logins are limited. With a lock period below 1 a recorded lock
        // never expires. Otherwise it lasts lockPeriod minutes from lockedAt: locked at 10:00 with
        // period 30, a login at 10:29 is still rejected, while at 10:30 or later the counter is
        // reset and checking goes on.
        if (settings.isLoginLimited()) {
            Date lockedAt = user.getAccountLockedAt();
            if (lockedAt != null) {
                int lockPeriod = settings.getLockLoginPeriod();
                if (lockPeriod < 1) {
                    accountLocked = true;
                } else {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(lockedAt);
                    calendar.add(Calendar.MINUTE, lockPeriod);
                    if (new Date().before(calendar.getTime())) {
                        accountLocked = true;
                    } else {
                        // Remembered so that the branch below does not reset the counter a second
                        // time.
                        accountResetted = true;
                        userDetailsService.resetFailedAttempts(tenantId, username);
                    }
                }
            }
        }

        if (accountLocked) {
            logger.debug("User account is locked");
            throw new LockedException(messages.getMessage(ACCOUNT_LOCKED_CODE, ACCOUNT_LOCKED_MSG));
        }

        boolean passwordOk = true;

        // A null password, such as one missing from the decrypted map, passes only when the stored
        // password is also null.
        if (password == null) {
            if (user.getPassword() != null) {
                passwordOk = false;
            }
        } else if (!passwordEncoder.matches(password, user.getPassword())) {
            passwordOk = false;
        }

        // Reaching the limit throws LockedException with the attempts-exceeded text instead of the
        // bad-credentials text. For example, with a limit of 3 a returned count of 3 locks the
        // user, while a count of 1 or 2 falls through to BadCredentialsException below.
        if (!passwordOk && settings.isLoginLimited()) {
            int maxAttempts = settings.getMaxLoginAttempts();
            int failedAttempts = userDetailsService.increaseFailedAttempts(tenantId, username, maxAttempts);
            if (failedAttempts >= maxAttempts) {
                logger.debug("User account has been locked");
                throw new LockedException(messages.getMessage(ATTEMPTS_EXCEEDED_CODE, ATTEMPTS_EXCEEDED_MSG));
            }
        } else if (!accountResetted) {
            userDetailsService.resetFailedAttempts(tenantId, username);
        }

        if (!passwordOk) {
            logger.debug("Password does not match stored value");
            throw new BadCredentialsException(messages.getMessage(BAD_CREDENTIALS_CODE, BAD_CREDENTIALS_MSG));
        }

        Properties properties = null;
        // User settings are optional: a failure is only logged at debug level, and the user is
        // then built without a profile image.
        try {
            properties = userSettingsService.getSettings(tenantId, username);
        } catch (Exception x) {
            logger.debug("Failed to read user settings", x);
        }

        UserDetails userDetails = createUserDetails(tenant, user, properties);
        // The token carries the new TenantUser as principal, the original credentials, the user's
        // authorities and the incoming request details.
        TenantUsernamePasswordAuthenticationToken result = new TenantUsernamePasswordAuthenticationToken(userDetails,
                authentication.getCredentials(), userDetails.getAuthorities());
        result.setDetails(authentication.getDetails());
        
        return result;
    }

    /**
     * Returns null for other token classes; authenticate reaches this and getEncryptedParameter
     * only after supports has passed.
     */
    private String getTenantId(Authentication auth) {
        if (auth instanceof TenantUsernamePasswordAuthenticationToken) {
            return ((TenantUsernamePasswordAuthenticationToken) auth).getTenantId();
        }
        return null;
    }
    
    private String getEncryptedParameter(Authentication auth) {
        if (auth instanceof TenantUsernamePasswordAuthenticationToken) {
            return ((TenantUsernamePasswordAuthenticationToken) auth).getEncryptedParameter();
        }
        return null;
    }

    /**
     * Uses getName only when a principal is present, and otherwise returns null.
     */
    private String getUsername(Authentication auth) {
        if (auth.getPrincipal() != null) {
            return auth.getName();
        }
        return null;
    }

    /**
     * Turns the credentials into a string with toString, or returns null when there are none.
     */
    private String getPassword(Authentication auth) {
        if (auth.getCredentials() != null) {
            return auth.getCredentials().toString();
        }
        return null;
    }

    private UserDetails createUserDetails(Tenant tenant, User user, Properties properties) {
        // The display name falls back from full name to first plus last name to username. A
        // missing part becomes empty text, so firstname Ann with no lastname gives "Ann ", trimmed
        // to "Ann". With both parts missing the lone space has no text and the username is used.
        String displayName = user.getFullname();
        if (!StringUtils.hasText(displayName)) {
            displayName = Objects.toString(user.getFirstname(), "") + " " + Objects.toString(user.getLastname(), "");
        }
        if (!StringUtils.hasText(displayName)) {
            displayName = user.getUsername();
        }

        String profileImage = null;
        // A blank profile image setting counts as none.
        if (properties != null) {
            profileImage = properties.getProperty(UserSettings.PROFILE_IMAGE);
            if (!StringUtils.hasText(profileImage)) {
                profileImage = null;
            }
        }

        // Enabled, non-locked and non-expired are passed as true because authenticate has already
        // rejected those states before this point; the credentials count as non-expired unless the
        // user's password is marked expired.
        return new TenantUser(tenant.getTenantId(), tenant.getTenantName(), user.getUsername(), user.getPassword(),
                displayName.trim(), profileImage, user.getMaxSessions(), true, true, true, !user.isPasswordExpired(),
                getGrantedAuthorities(user));
    }

    /**
     * Turns each permission string into a SimpleGrantedAuthority and skips repeats, since
     * SimpleGrantedAuthority compares by its string. A null list yields no authorities, and
     * sorting is left to TenantUser.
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
