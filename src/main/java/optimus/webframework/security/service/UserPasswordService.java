/*
 * Forwards password expiry, password changes and password history reads for users of a tenant to
 * UserPasswordDAO; only the history read runs under @TransactionalReadOnly.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.repository.UserPasswordDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserPasswordService {
    @Autowired
    private UserPasswordDAO dao;

    @TransactionalReadWrite
    public void expireAllPasswords(String tenantId){
        dao.expireAllPasswords(tenantId);
    }

    @TransactionalReadWrite
    public void expirePassword(String tenantId, String username){
        dao.expirePassword(tenantId, username);
    }

    /**
     * password and validityPeriod go to the DAO as given; this layer neither checks the password
     * nor interprets the period.
     */
    @TransactionalReadWrite
    public void changePassword(String tenantId, String username, String password, int validityPeriod) {
        dao.changePassword(tenantId, username, password, validityPeriod);
    }

    @TransactionalReadOnly
    public List<String> getPasswords(String tenantId, String username, int maxResults) {
        return dao.getPasswords(tenantId, username, maxResults);
    }
}
