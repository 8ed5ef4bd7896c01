/*
 * Holds an authenticated user of one tenant as a Spring Security UserDetails: identity, display
 * data, a session cap, account flags and a sorted, read-only list of authorities. The constructor
 * checks tenant ID and username, normalises the session cap and sorts the authorities once. After
 * that only two fields can change: eraseCredentials clears the password and
 * setCredentialsNonExpired sets the credentials flag. Equality and hashing use only the tenant ID
 * and username, so two instances for the same login in the same tenant compare equal whatever
 * their other fields hold.
 */
package optimus.webframework.security.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import optimus.webframework.core.utils.StringUtils;

import org.springframework.security.core.CredentialsContainer;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.util.Assert;

public class TenantUser implements UserDetails, CredentialsContainer {
    private final static long serialVersionUID = 1L;

    private final String tenantId;
    private final String tenantName;
    private final String username;
    /**
     * Not final because eraseCredentials sets it to null once authentication is done.
     */
    private String password;

    private final String displayName;
    private final String profileImage;

    /**
     * Either a positive cap or -1, which the constructor stores for any value below 1.
     */
    private final int maxSessions;

    private final boolean enabled;
    private final boolean accountNonLocked;
    private final boolean accountNonExpired;
    /**
     * Not final: setCredentialsNonExpired can switch it to true later, and nothing in this class
     * sets it back to false.
     */
    private boolean credentialsNonExpired;

    private final List<GrantedAuthority> grantedAuthorities;

    /**
     * Rejects a null or blank tenantId or username through Assert, and a null authority collection
     * or null element through sortAuthorities; the other strings may be null.
     */
    public TenantUser(String tenantId, String tenantName, String username, String password,
            String displayName, String profileImage, int maxSessions,
            boolean enabled, boolean accountNonLocked, boolean accountNonExpired, boolean credentialsNonExpired,
            Collection<GrantedAuthority> grantedAuthorities) {
        Assert.hasText(tenantId, "'tenantId' must not be null or empty");
        Assert.hasText(username, "'username' must not be null or empty");
        this.tenantId = tenantId;
        this.tenantName = tenantName;
        this.username = username;
        this.password = password;
        this.displayName = displayName;
        this.profileImage = profileImage;
        this.enabled = enabled;
        this.accountNonLocked = accountNonLocked;
        this.accountNonExpired = accountNonExpired;
        this.credentialsNonExpired = credentialsNonExpired;
        // Normalises the cap so that 0 or -3 become -1, while 5 stays 5.
        if (maxSessions < 1) {
            this.maxSessions = -1;
        } else {
            this.maxSessions = maxSessions;
        }
        // The list is a fresh copy built by sortAuthorities, so later changes to the caller's
        // collection do not reach it, and the unmodifiable wrapper keeps callers of getAuthorities
        // from changing the sorted order.
        this.grantedAuthorities = Collections.unmodifiableList(sortAuthorities(grantedAuthorities));
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getTenantName() {
        return tenantName;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfileImage() {
        return profileImage;
    }

    /**
     * Same text as toString: username "ann" in tenant "t1" gives "ann [t1]".
     */
    public String getPrincipalName() {
        return username + " [" + tenantId + "]";
    }

    public int getMaxSessions() {
        return maxSessions;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public boolean isAccountNonLocked() {
        return accountNonLocked;
    }

    @Override
    public boolean isAccountNonExpired() {
        return accountNonExpired;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return credentialsNonExpired;
    }

    /**
     * Only ever sets the flag to true; there is no way to make it false again.
     */
    public void setCredentialsNonExpired() {
        credentialsNonExpired = true;
    }

    @Override
    public Collection<GrantedAuthority> getAuthorities() {
        return grantedAuthorities;
    }

    @Override
    public void eraseCredentials() {
        password = null;
    }

    @Override
    public String toString() {
        return username + " [" + tenantId + "]";
    }

    @Override
    public int hashCode() {
        // Mixes in only tenantId and username, the fields equals compares; a null field is skipped
        // and leaves the hash unchanged.
        int hash = 17;
        if (tenantId != null)
            hash = 31 * hash + tenantId.hashCode();

        if (username != null)
            hash = 31 * hash + username.hashCode();

        return hash;
    }

    @Override
    public boolean equals(Object object) {
        // Also returns false for null. Password, flags and authorities play no part in the
        // comparison.
        if (!(object instanceof TenantUser)) {
            return false;
        }

        TenantUser other = (TenantUser) object;

        if (!StringUtils.equals(tenantId, other.tenantId)) {
            return false;
        }
        if (!StringUtils.equals(username, other.username)) {
            return false;
        }
        return true;
    }

    // - private helpers ----------------------------------------------------------------------------------------------

    private static List<GrantedAuthority> sortAuthorities(Collection<GrantedAuthority> grantedAuthorities) {
        Assert.notNull(grantedAuthorities, "'grantedAuthorities' must not be null");

        List<GrantedAuthority> result = new ArrayList<GrantedAuthority>();
        for (GrantedAuthority grantedAuthority : grantedAuthorities) {
            Assert.notNull(grantedAuthority, "'grantedAuthorities' must not contain null elements");
            result.add(grantedAuthority);
        }

        // Sorts by authority string in natural String order; for example B, null, A becomes A, B,
        // null.
        Collections.sort(result, new Comparator<GrantedAuthority>() {

            @Override
            public int compare(GrantedAuthority ga1, GrantedAuthority ga2) {
                // authorities without a name are sorted last
                if (ga2.getAuthority() == null) {
                    // Two unnamed authorities count as equal; otherwise ga1 has a name and must
                    // come before the unnamed ga2.
                    return ga1.getAuthority() == null ? 0 : -1;
                }

                if (ga1.getAuthority() == null) {
                    return 1;
                }

                return ga1.getAuthority().compareTo(ga2.getAuthority());
            }
        });

        return result;
    }
}
