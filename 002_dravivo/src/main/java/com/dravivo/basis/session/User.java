/*
 * Wraps one System.User object together with the context used to read and write it; setters change
 * the object through that context, and commit or commitWithoutEvents hand it to the core. Role and
 * grantable-role names are loaded lazily into a cached RoleNames, rebuilt when a role is added and
 * cleared when roles are cleared. Static helpers find a user by name and create anonymous guest
 * users, and loginSuccessful and loginFailed update the login counters and commit.
 */
package com.dravivo.basis.session;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.objectmanagement.member.DravivoHashStringImpl;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.IUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class User implements IUser {

    private final IDravivoObject userObject;

    /**
     * Context used to read and write the user object; reads that need elevated rights
     * use a sudo clone of it.
     */
    private final IContext context;

    /**
     * Null until first read or after clearUserRoles; volatile so a value built under the lock in
     * initializeUserRolesAndGrantableRoles is seen by readers that skip the lock.
     */
    private volatile RoleNames userRoles;

    private final LocalComponent component;


    public User(LocalComponent component, IContext context, IDravivoObject userObject) {
        if (userObject == null) {
            throw new IllegalArgumentException("UserObject must not be null.");
        }

        this.component = component;

        this.userObject = userObject;
        this.context = context;
    }

    /**
     * No match gives an empty Optional and more than one match throws; the returned User keeps the
     * context passed in.
     */
    public static Optional<User> findUser(LocalComponent component, IContext context, String username) {

        List<IDravivoObject> userList = component.core().createXPathQuery(String.format("//%s[%s=$username]", "System.User", "Name"))
            .setVariable("username", username)
            .execute(context);

        int userCount = userList.size();
        if (userCount > 1) {
            throw new DravivoRuntimeException("UserManager: Incorrect number (" + userCount + ") of user objects found for username '" + username + "'");
        }

        return userList.stream()
            .findFirst()
            .map(r -> new User(component, context, r));
    }

    /**
     * Builds the guest inside a system session's context, setting all fields before a single
     * commit; addUserRole throws unless exactly one System.UserRole has the configured guest role
     * name.
     */
    public static User createGuestUser(LocalComponent component, ILanguage language) {

        try (SystemSession ss = SessionFactory.createSystemSession(component)) {
            Context context = ss.createContext();

            // A random UUID suffix gives each guest a distinct name.
            String name = "Anonymous_" + UUID.randomUUID();
            User user = new User(component, context, User.createUser(component, context, name));
            user.setIsAnonymousUser(true);
            user.setPassword("1c4nh4sn0p4ssw0rd!");
            user.setFailedLogins(0);
            user.updateLastLogin();
            user.fixLanguage(language);
            user.addUserRole(component.configuration().getGuestUserRoleName());
            user.commit();

            if (component.core().getLogger("Core").isTraceEnabled()) {
                component.core().getLogger("Core").trace("Anonymous user " + name + " created.");
            }

            return user;
        }
    }

    /**
     * The object is instantiated and named but not committed here.
     */
    public static IDravivoObject createUser(LocalComponent component, IContext context, String name) {
        IDravivoObject obj = component.core().instantiate(context, "System.User");
        obj.setValue(context, "Name", name);
        return obj;
    }

    public Set<String> getUserRoleNames() {
        if (userRoles == null) {
            // The null check here is unsynchronized; the synchronized initializer checks again, so
            // concurrent first reads build RoleNames once.
            initializeUserRolesAndGrantableRoles(false);
        }
        return userRoles.roleNames();
    }

    public Set<String> getGrantableRoleNames() {
        if (userRoles == null) {
            initializeUserRolesAndGrantableRoles(false);
        }
        return userRoles.grantableRoleNames();
    }

    /**
     * forceReload rebuilds even when names are already cached, which addUserRole needs after
     * changing the roles.
     */
    private synchronized void initializeUserRolesAndGrantableRoles(boolean forceReload) {
        if (userRoles == null || forceReload) {
            userRoles = RoleNames.of(userObject, context, this.component.sessionManager());
        }
    }

    public boolean isAdmin() {
        return UserUtil.isAdmin(this, this.component.projectStore());
    }

    public void setHashedPassword(String value) {
        // Stores value as the hash itself through setHashUnsafe, unlike setPassword, which hands
        // the plain value to setValue.
        DravivoHashStringImpl password = (DravivoHashStringImpl) userObject.getMember(context, "Password");
        password.setHashUnsafe(context, value);
    }

    @SuppressWarnings("WeakerAccess")
    public void setPassword(String value) {
        userObject.setValue(context, "Password", value);
    }

    /**
     * Verification runs with a sudo clone, so it does not depend on what the stored context may
     * read.
     */
    public boolean verifyPassword(String password) {
        DravivoHashStringImpl password2 = (DravivoHashStringImpl) this.userObject.getMember(this.context, "Password");
        return password2.verifyValue(this.context.createSudoClone(), password);
    }

    /**
     * A role already present is ignored; otherwise the list is written back and the cached role
     * names are rebuilt at once.
     */
    public void addUserRole(IContext ctx, IDravivoIdentifier userrole) {
        @SuppressWarnings("unchecked")
        List<IDravivoIdentifier> roles = (List<IDravivoIdentifier>) this.userObject.getValue(ctx, "System.UserRoles");
        if (!roles.contains(userrole)) {
            roles.add(userrole);
            this.userObject.setValue(ctx, "System.UserRoles", roles);
            initializeUserRolesAndGrantableRoles(true);
        }
    }

    public void addUserRole(String userrolename) {
        List<IDravivoObject> roles = this.component.core()
                .createXPathQuery("//System.UserRole[Name=$userRole]")
                .setVariable("userRole", userrolename)
                .execute(this.context);

        // Zero or several roles with that name both throw DravivoRuntimeException.
        if (roles.size() != 1) {
            throw new DravivoRuntimeException("Userrole '" + userrolename + "' not found");
        }
        IDravivoObject userrole = roles.get(0);
        addUserRole(this.context, userrole.getId());
    }

    @Override
    public String getName() {
        return (String) this.userObject.getValue(this.context.createSudoClone(), "Name");
    }

    /**
     * An existing language is kept; otherwise the given one is set, or the I18N module's default
     * when it is null, and with no default the association stays empty.
     */
    public void fixLanguage(ILanguage language) {
        IDravivoIdentifier languageID = (IDravivoIdentifier) userObject.getValue(context, "System.User_Language");
        if (languageID != null) {
            return;
        }

        if (language == null) {
            language = this.component.runtime().getI18NModule().getDefaultLanguage(component);
        }
        if (language != null) {
            userObject.setValue(context, "System.User_Language", language.getDravivoObject().getId());
        }
    }

    public void setActive(boolean value) {
        userObject.setValue(context, "Active", value);
    }

    public Boolean isActive() {
        return (Boolean) userObject.getValue(context, "Active");
    }

    public void setBlocked(boolean value) {
        userObject.setValue(context, "Blocked", value);
    }

    public Boolean isBlocked() {
        return (Boolean) userObject.getValue(context, "Blocked");
    }

    public void setFailedLogins(int value) {
        userObject.setValue(context, "FailedLogins", value);
    }

    public Integer getFailedLogins() {
        return (Integer) userObject.getValue(context, "FailedLogins");
    }

    public Boolean isWebserviceUser() {
        return (Boolean) userObject.getValue(context, "WebServiceUser");
    }

    public void updateLastLogin() {
        userObject.setValue(this.context, "LastLogin", new Date());
    }

    public IDravivoObject getDravivoObject() {
        return userObject;
    }

    public void commit() {
        component.core().commit(context, userObject);
    }

    public void commitWithoutEvents() {
        component.core().commitWithoutEvents(this.context, this.userObject);
    }

    public ILanguage getLanguage() {
        IDravivoIdentifier languageID = (IDravivoIdentifier) userObject.getValue(context, "System.User_Language");
        if (languageID == null) {
            // Users without a language fall back to the project's default language.
            return this.component.languages().getLanguage(this.component.projectStore().defaultLanguage());
        } else {
            return this.component.languages().getLanguage(languageID);
        }
    }

    public Boolean isAnonymous() {
        // Reuses the context when it is already sudo instead of cloning it.
        IContext sudoContext = context.isSudo() ? context : context.createSudoClone();
        return (Boolean) userObject.getValue(sudoContext, "IsAnonymous");
    }

    public void setIsAnonymousUser(boolean isAnonymous) {
        userObject.setValue(this.context, "IsAnonymous", isAnonymous);
    }

    public IDravivoObject getTimeZoneObject() {
        // Returns null when no time zone is associated; otherwise retrieves the object by id with
        // the stored context.
        IDravivoIdentifier tzObjectID = (IDravivoIdentifier) this.userObject.getValue(this.context, "System.User_TimeZone");
        if (tzObjectID != null) {
            return component.core().retrieveId(this.context, tzObjectID);
        }
        return null;
    }

    public IDravivoIdentifier getId() {
        return this.userObject.getId();
    }

    public void clearUserRoles() {
        clearUserRoles(this.context);
    }

    public void clearUserRoles(IContext ctx) {
        this.userObject.setValue(ctx, "System.UserRoles", new ArrayList<>());
        // Resetting to null, not reloading, means role names are rebuilt on the next read.
        this.userRoles = null;
    }

    /**
     * Resets failed logins, fills a missing language and optionally stamps the last login, then
     * commits once; initializeSession calls this with true.
     */
    public void loginSuccessful(boolean setLastLogin) {
        this.setFailedLogins(0);
        this.fixLanguage(null);

        if (setLastLogin) {
            this.updateLastLogin();
        }

        this.commit();
    }

    /**
     * @param maxFailedLoginAttempts Number of login attempts after which the account should be blocked.
     * @param isLockingEnabled       Whether account locking is active for this project.
     */
    public void loginFailed(int maxFailedLoginAttempts, boolean isLockingEnabled) {
        // The counter grows even with locking off; with a limit of 3, the third failure makes it 3
        // and blocks the account, and a limit of 0 blocks on the first failure.
        this.setFailedLogins(this.getFailedLogins() + 1);

        if (isLockingEnabled && this.getFailedLogins() >= maxFailedLoginAttempts) {
            this.setBlocked(true);
        }

        commit();
    }
}
