/*
 * Keeps user sessions in a concurrent cache keyed by session id. When persistent sessions are
 * enabled, it also mirrors them as System.Session objects that lookups fall back to. Login enters
 * through initializeSession, which records the login and may end the user's other sessions; it
 * then either turns a still-anonymous previous session into the user's session or creates a new
 * one. getSessionById revalidates cached persistent sessions and loads unknown ids from storage.
 * User-role lookups by id and name come from maps loaded once, and subclasses decide what
 * rememberKilledSession keeps.
 */
package com.dravivo.basis.session;

import com.google.common.collect.Maps;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.conf.Configuration;
import com.dravivo.core.internal.ICore;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ISession;

import java.lang.ref.Reference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.osgi.service.event.Event;

public abstract class SessionManagerBase {

    /**
     * Filled once by initializeUserRoles and only read afterwards; this map and the one below hold
     * the same role objects under id and name keys.
     */
    private final Map<IDravivoIdentifier, IDravivoObject> userRolesOnId = Maps.newConcurrentMap();

    private final Map<String, IDravivoObject> userRolesOnName = Maps.newConcurrentMap();

    /**
     * Keys follow each session's current id: reuseAnonymousSession re-keys an entry after
     * regenerating its id.
     */
    protected final Map<UUID, UserSession> sessionCache = Maps.newConcurrentMap();

    private final ISessionFactory sessionFactory;

    private final SystemSession scheduledEventSession;

    private final ProjectModelStore modelProjectStore;

    private final Configuration configuration;

    private final ICore core;

    private final LocalComponent component;

    public SessionManagerBase(LocalComponent component, Configuration configuration, ISessionFactory sessionFactory, SystemSession scheduledEventSession) {
        this.component = component;
        this.core = component.core();
        this.sessionFactory = sessionFactory;
        this.scheduledEventSession = scheduledEventSession;
        this.modelProjectStore = component.projectStore();
        this.configuration = configuration;
    }

    /**
     * The login is recorded and committed first, resetting failed logins, before any session is
     * chosen; an unknown or empty previous id leads to a new cached session.
     */
    public UserSession initializeSession(User user, String previousSessionId) throws CoreException {
        user.loginSuccessful(true);

        // Because of short-circuiting, the license is checked, and its warning logged, only when
        // the project allows multiple sessions; a project ban or a license without support both
        // end the user's other sessions.
        if (!modelProjectStore.getProjectSettings().getModelSettings().getAllowUserMultipleSessions() || !hasConcurrentUserRestrictions()) {
            killExistingSessions(user);
        }

        // Null or empty gives null; a string that is not a UUID makes UUID.fromString throw
        // IllegalArgumentException.
        UserSession session = getExistingSession(previousSessionId);

        if (session == null) {
            return createSession(user, true);
        } else {
            // An empty Optional, meaning the previous session already belongs to a user, falls
            // back to a new cached session.
            return reuseAnonymousSession(user, session).orElseGet(() -> createSession(user, true));
        }
    }

    /**
     * Synchronizing on the session means two logins that share it run one after the other, each
     * checking anonymity before changing anything.
     */
    protected Optional<UserSession> reuseAnonymousSession(User user, UserSession anonymousSession) throws CoreException {
        synchronized (anonymousSession) {
            if (!anonymousSession.isAnonymous()) {
                return Optional.empty();
            }

            IDravivoObject newTimeZoneObject = user.getTimeZoneObject();

            if (newTimeZoneObject != null) {
                anonymousSession.setTimeZone(newTimeZoneObject);
            }

            Context sudoContext = anonymousSession.createContext().createSudoClone();
            // Read before associateWithUser so this is still the anonymous user, the one deleted
            // further down.
            User anonymousUser = anonymousSession.getUser(sudoContext);

            anonymousSession.associateWithUser(user);
            UUID previousSessionId = anonymousSession.getId();
            // Re-read by name through the sudo context; no match throws RuntimeException, and more
            // than one match throws inside findUser.
            User sessionUser = User.findUser(component, sudoContext, user.getName()).orElseThrow(() -> new RuntimeException("Cannot find authenticated user."));

            // update session id
            anonymousSession.setUser(sessionUser);
            // The pre-login id stops naming this session, so the cache is re-keyed below and
            // lookups by the old id find nothing.
            anonymousSession.regenerateId();
            logger().trace("Changed Id of session '" + previousSessionId + "' to '" + anonymousSession.getId() + "'");

            // Removing the old key before adding the new one keeps the session from sitting under
            // two ids.
            sessionCache.remove(previousSessionId);
            sessionCache.put(anonymousSession.getId(), anonymousSession);

            IDravivoObject obj = anonymousSession.getDravivoObject();

            try (SystemSession systemSession = this.sessionFactory.createSystemSession(this.component)) {
                var systemContext = systemSession.createContext();
                // Only an anonymous previous user is deleted; otherwise IllegalStateException
                // propagates, skipping the commit below and the return.
                if (anonymousUser.isAnonymous()) {
                    this.core.delete(systemContext, new IDravivoObject[]{anonymousUser.getDravivoObject()});
                } else {
                    throw new IllegalStateException("Trying to delete the previous user of the anonymous session, but the user is not anonymous! "
                                                    + "(User: " + sessionUser.getName() + ")");
                }
                this.core.commit(systemContext, obj);
            }

            if (logger().isTraceEnabled()) {
                logger().trace("Reusing anonymous session '" + anonymousSession.getId() + "' for user " + sessionUser.getName()
                               + " (Number of concurrent sessions: " + core.getNumberConcurrentSessions() + ").");
            }

            return Optional.of(anonymousSession);
        }
    }

    /**
     * Only reached from initializeSession when the project allows multiple sessions, so the
     * warning appears just in that case.
     */
    private boolean hasConcurrentUserRestrictions() {
        if (this.component.licenseUtil().hasConcurrentUserRestrictions()) {
            return true;
        }
        logger().warn("Signing in multiple times with the same user is only allowed when the license supports this.");
        return false;
    }

    UserSession getExistingSession(String previousSessionId) {
        return (previousSessionId == null || previousSessionId.isEmpty()) ? null : getSessionById(UUID.fromString(previousSessionId));
    }

    /**
     * The license check runs before a session exists, and the configuration picks a persistent or
     * in-memory session; with addToCache false and no persistence, getSessionById cannot find the
     * session later.
     */
    public UserSession createSession(User user, boolean addToCache) {
        component.licenseUtil().checkSession(user);

        UserSession newSession;
        if (configuration.enablePersistentSessions()) {
            newSession = sessionFactory.createPersistentSession(component, user);
        } else {
            newSession = sessionFactory.createUserSession(component, user);
        }
        if (addToCache) {
            sessionCache.put(newSession.getId(), newSession);
        }
        return newSession;
    }

    /**
     * Persistent mode sends the kill event, then finds the user's System.Session objects and
     * deletes each one, dropping it from the cache and remembering its id. In-memory mode removes
     * cached sessions whose user name matches and remembers their ids.
     */
    private void killExistingSessions(User userObject) {
        try (SystemSession systemSession = sessionFactory.createSystemSession(component)) {
            if (configuration.enablePersistentSessions()) {
                Context context = systemSession.createContext();
                Map<String, Object> eventData = new HashMap<String, Object>();
                eventData.put(EventConstants.User(), userObject);
                // The event is sent before the query, so listeners get it even when the user has
                // no stored sessions.
                component.runtime().getEventAdmin().sendEvent(new Event(EventConstants.SessionKilledTopic(), eventData));
                String xpath = String.format("//%s[%s=$mendixuser]", "System.Session", "System.Session_User");
                List<IDravivoObject> userSessionObjects = core.createXPathQuery(xpath)
                        .setVariable("mendixuser", userObject.getDravivoObject()).execute(context);

                if (userSessionObjects.isEmpty()) {
                    return;
                }

                logger().info("Killing old session for user " + userObject.getName() + " because new session is created.");

                for (IDravivoObject session : userSessionObjects) {
                    core.delete(context, new IDravivoObject[]{session});

                    // SessionId is stored as text; the parsed UUID is the cache key, so the same
                    // id is evicted and remembered.
                    UUID sessionId = (UUID.fromString((String) session.getValue(context, "SessionId")));

                    sessionCache.remove(sessionId);
                    rememberKilledSession(sessionId);
                }
            } else {
                Iterator<UserSession> iter = getCachedSessions().iterator();
                while (iter.hasNext()) {
                    UserSession sessionInCache = iter.next();
                    if (userObject.getName().equals(sessionInCache.getUserName())) {
                        // Removing through the iterator of the values view deletes the entry from
                        // the concurrent map itself.
                        iter.remove();

                        rememberKilledSession(sessionInCache.getId());

                        logger().info("Killing old session for user " + userObject.getName() + " because new session is created.");
                    }
                }
            }
        }
    }

    /**
     * Receives each session id that killExistingSessions removes, in both persistence modes.
     */
    protected abstract void rememberKilledSession(UUID sessionId);

    /**
     * Ends the session: it leaves the cache and, with persistent sessions, its System.Session row is
     * deleted.
     */
    public void logout(UserSession session) {
        sessionCache.remove(session.getId());
        // The cache entry is removed first in every case; storage is touched only when persistent
        // sessions are on and the object has an id.
        if (configuration.enablePersistentSessions() && session.getDravivoObject().getId() != null) {
            try (SystemSession systemSession = sessionFactory.createSystemSession(component)) {
                core.delete(systemSession.createContext(), new IDravivoObject[]{session.getDravivoObject()});
            }
        }
    }

    /**
     * In persistent mode, a cached non-system session must pass revalidation or it is evicted and
     * null is returned, and a cache miss loads from storage and caches the rebuilt session.
     * In-memory mode only consults the cache.
     */
    public UserSession getSessionById(UUID id) {
        if (this.configuration.enablePersistentSessions()) {
            UserSession session = this.sessionCache.get(id);
            if (session != null) {
                if (!session.isSystemSession() && !((PersistentSession) session).revalidate()) {
                    this.sessionCache.remove(id);
                    return null;
                }
                return session;
            }
            IDravivoObject sessionObject = retrieveUserSessionFromDatabase(id);
            if (sessionObject == null) {
                return null;
            }
            session = sessionFactory.createPersistentSession(this.component, sessionObject);
            // Later lookups of this id hit the cache and go through revalidation instead of a
            // query.
            this.sessionCache.put(session.getId(), session);
            return session;
        }

        return this.sessionCache.get(id);
    }

    /**
     * Zero matches and several matches both return null; duplicates are logged as critical rather
     * than one being picked.
     */
    private IDravivoObject retrieveUserSessionFromDatabase(UUID id) {
        try (SystemSession systemSession = sessionFactory.createSystemSession(this.component)) {
            Context context = systemSession.createContext();
            String xpath = String.format("//%s[%s=$sessionId]", "System.Session", "SessionId");
            List<IDravivoObject> sessions = core.createXPathQuery(xpath)
                .setVariable("sessionId", id.toString())
                .execute(context);
            if (sessions.isEmpty()) {
                return null;
            }
            if (sessions.size() > 1) {
                logger().critical("Multiple sessions found using session id " + id.toString());
                return null;
            }
            return sessions.get(0);
        }
    }

    /**
     * Returns the concurrent map's live values view, which reflects later changes and supports
     * removal, as killExistingSessions relies on.
     */
    public Collection<UserSession> getCachedSessions() {
        return this.sessionCache.values();
    }

    /**
     * Executions are held through references; cleared references and contexts without a thread are
     * skipped, and any thread other than the caller's makes this true.
     */
    protected boolean hasRunningExecutionsInOtherThreads(ISession forSession) {
        long currentThreadId = Thread.currentThread().getId();

        return this.component.runtime().getCurrentExecutions(forSession.getId()).stream()
                .map(Reference::get)
                .filter(Objects::nonNull)
                .map(IContext::getExecutionThread)
                .filter(Objects::nonNull)
                .anyMatch(thread -> thread.getId() != currentThreadId);
    }

    /**
     * Unknown names throw CoreRuntimeException instead of returning null; the id overload below
     * does the same.
     */
    public IDravivoObject getUserRole(String userRole) {
        final IDravivoObject roleObject = userRolesOnName.get(userRole);
        if (roleObject == null) {
            throw new CoreRuntimeException("No UserRole with name '" + userRole + "' exists");
        }
        return roleObject;
    }

    public IDravivoObject getUserRole(IDravivoIdentifier userRole) {
        IDravivoObject roleObject = userRolesOnId.get(userRole);
        if (roleObject == null) {
            throw new CoreRuntimeException("No UserRole with id '" + userRole + "' exists");
        }
        return roleObject;
    }

    /**
     * Guarded against a second load, but an empty first list leaves both maps empty, so a later
     * call is still accepted.
     */
    public void initializeUserRoles(List<IDravivoObject> userRoles) {
        // if either of the maps already has entries, there must have been a previous load.
        if (userRolesOnId.size() != 0 || userRolesOnName.size() != 0) {
            throw new CoreRuntimeException("UserRoles can only be initialized once");
        }

        for (IDravivoObject role : userRoles) {
            userRolesOnId.put(role.getId(), role);
            // Each role reads Name through a fresh system sudo context; two roles with the same
            // name leave the later one in the name map.
            userRolesOnName.put((String) role.getValue(this.createSystemContext(), "Name"), role);
        }
    }

    public UserSession initializeSessionProxy(IDravivoObject sessionObject) {
        // Accepts System.Session or any subtype; the proxy is cached under its own id, replacing
        // any session cached under that id.
        if (!core.isSubClassOf("System.Session", sessionObject.getType())) {
            throw new IllegalArgumentException(
                    "Session object should be of type System.Session or sub type");
        }

        UserSession proxy = this.sessionFactory.createPersistentSession(this.component, sessionObject);
        sessionCache.put(proxy.getId(), proxy);
        return proxy;
    }

    public Context createSystemContext() {
        // Each call creates a new system session and returns a sudo context from it.
        return sessionFactory.createSystemSession(this.component).createSudoContext();
    }

    public IContext createScheduledEventContext() {
        return scheduledEventSession.createSudoContext(IContext.ExecutionType.SCHEDULED_EVENT);
    }

    /**
     * Counts sessions, not distinct users: in memory it tallies cached sessions, and in persistent
     * mode it counts System.Session objects through an XPath aggregate, so one user with two
     * sessions counts twice.
     */
    public long getConcurrentUserCount(boolean anonymous) {
        long concurrentUsers = 0;
        if (!this.core.getConfiguration().enablePersistentSessions()) {
            for (UserSession session : this.getCachedSessions()) {
                // && binds tighter than ||, so this is true exactly when the session's anonymity
                // matches the flag: with 2 anonymous and 3 named sessions, true gives 2 and false
                // gives 3.
                if (anonymous && session.isAnonymous() || !anonymous && !session.isAnonymous()) {
                    concurrentUsers++;
                }
            }
        } else {
            try (SystemSession session = sessionFactory.createSystemSession(this.component)) {
                String x = "COUNT(//System.Session[System.Session_User/System.User/IsAnonymous= "
                        + (anonymous ? "true()" : "false()") + "])";
                try {
                    concurrentUsers = this.core.retrieveXPathQueryAggregate(session.createContext(), x);
                } catch (CoreException e) {
                    throw new CoreRuntimeException("Failed to retrieve number of concurrent users");
                }
            }
        }
        return concurrentUsers;
    }

    protected ILogNode logger() {
        return this.component.core().getLogger("Core");
    }

}
