/*
 * Handles the user records of a tenant, from lookup and listing to creation, update, deletion and
 * unlocking, by forwarding each call to UserDAO. Reads run under @TransactionalReadOnly and writes
 * under @TransactionalReadWrite.
 */
package optimus.webframework.security.service;

import java.util.List;

import optimus.webframework.core.json.DataSourceRequest;
import optimus.webframework.core.json.DataSourceResponse;
import optimus.webframework.core.transaction.TransactionalReadOnly;
import optimus.webframework.core.transaction.TransactionalReadWrite;
import optimus.webframework.security.model.User;
import optimus.webframework.security.repository.UserDAO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UserService {
    @Autowired
    private UserDAO dao;

    @TransactionalReadOnly
    public User get(String tenantId, String username, boolean full) {
        return dao.get(tenantId, username, full);
    }

    @TransactionalReadWrite
    public void create(User user) {
        dao.create(user);
    }

    @TransactionalReadWrite
    public void delete(User user) {
        dao.delete(user);
    }

    /**
     * The changePassword flag is forwarded unchanged; this layer never touches the password
     * itself.
     */
    @TransactionalReadWrite
    public void update(User user, boolean changePassword) {
        dao.update(user, changePassword);
    }

    /**
     * unlockAll acts on a whole tenant by id, while unlock acts on one User object.
     */
    @TransactionalReadWrite
    public void unlockAll(String tenantId) {
        dao.unlockAll(tenantId);
    }

    @TransactionalReadWrite
    public void unlock(User user) {
        dao.unlock(user);
    }

    @TransactionalReadOnly
    public List<User> list(String tenantId, boolean full) {
        return dao.list(tenantId, full);
    }

    /**
     * This overload answers a DataSourceRequest with a DataSourceResponse from the DAO, while the
     * other returns a plain List with the full flag forwarded.
     */
    @TransactionalReadOnly
    public DataSourceResponse list(String tenantId, DataSourceRequest request) {
        return dao.list(tenantId, request);
    }
}
