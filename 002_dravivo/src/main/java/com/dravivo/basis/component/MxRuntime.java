/*
 * Runs the runtime's lifecycle as an OSGi component. Services arrive through the @Reference
 * setters, and the container-started event triggers start. Start moves the status through its
 * STARTING states to RUNNING: it loads the model, publishes the model-loaded event, builds the
 * component's scheme, starts the connection bus, and seeds user roles, the default language and
 * the administrator. A failed step before the seeding sets BROKEN, and since start accepts only
 * CREATED, a broken instance can't start again. While RUNNING, requests are dispatched to handlers
 * by exact resource path. The factory, handler and execution registries are concurrent maps shared
 * across threads.
 */
package com.dravivo.basis.component;

import com.dravivo.basis.actionmanagement.JavaActionCallFactory;
import com.dravivo.basis.actionmanagement.MicroflowActionFactory;
import com.dravivo.basis.connectionbus.ConnectionBus;
import com.dravivo.basis.connectionbus.DatabaseProfiler;
import com.dravivo.basis.connectionbus.modelsynchronization.DatabaseSynchronizationInformation;
import com.dravivo.basis.connectionbus.modelsynchronization.SQLCommand;
import com.dravivo.basis.connectionbus.requests.ConnectionBusConfig;
import com.dravivo.basis.conf.Configuration;
import com.dravivo.basis.event.EventConstants;
import com.dravivo.basis.i18n.I18NModule;
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.requesthandling.RequestHandler;
import com.dravivo.basis.session.User;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.connectionbus.modelsynchronization.ModelSynchronizationInformation;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.AdminException;
import com.dravivo.m2ee.api.IAppContainer;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.m2ee.api.IMxRuntimeRequest;
import com.dravivo.m2ee.api.IMxRuntimeResponse;
import com.dravivo.model.projects.ModelSettings;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.osgi.service.event.EventHandler;

/**
 * The runtime: starts itself when the container has started, from the project directory named by
 * MX_PROJECT_PATH (a system property of that name wins over the environment variable).
 */
@Component(service = IMxRuntime.class, property = {"event.topics=com/dravivo/events/container/started"})
public class MxRuntime implements IMxRuntime, EventHandler {
	public static final String PROJECT_PATH_VARIABLE = "MX_PROJECT_PATH";
	// Name of the administrator account that start looks up, creates if missing, and passes to
	// postInitialize.
	private static final String ADMIN_USER = "MxAdmin";

	private EventAdmin eventAdmin;
	private ILogManager logManager;
	private ProjectModelStore projectModelStore;
	private Configuration configuration;
	private SchemeFactory schemeFactory;
	private IAppContainer container;
	private ConnectionBusImpl connectionBus;
	private final Map<Class<?>, MicroflowActionFactory> microflowActionFactories = new ConcurrentHashMap<>();
	private final Map<String, RequestHandler> requestHandlers = new ConcurrentHashMap<>();
	// Per session, weak references to its contexts. A context no longer referenced elsewhere drops
	// out of its queue the next time that session registers a context.
	private final Map<UUID, Collection<java.lang.ref.Reference<IContext>>> currentExecutions = new ConcurrentHashMap<>();
	private final I18NModule i18nModule = new I18NModule();
	// Volatile, so readers see the component published by start without taking the lock that start
	// holds.
	private volatile LocalComponent mainComponent;
	// Volatile, so getStatus sees every transition made under the lock of start and shutdown.
	private volatile RuntimeState status = RuntimeState.CREATED;

	@Reference
	public void setEventAdmin(EventAdmin eventAdmin) {
		this.eventAdmin = eventAdmin;
	}

	@Reference
	public void setLogManager(ILogManager logManager) {
		this.logManager = logManager;
	}

	@Reference
	public void setProjectModelStore(ProjectModelStore projectModelStore) {
		this.projectModelStore = projectModelStore;
	}

	@Reference
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
	}

	@Reference
	public void setSchemeFactory(SchemeFactory schemeFactory) {
		this.schemeFactory = schemeFactory;
	}

	@Reference
	public void setConnectionBus(ConnectionBus connectionBus) {
		// The cast ties this runtime to ConnectionBusImpl; any other ConnectionBus implementation
		// fails here with ClassCastException.
		this.connectionBus = (ConnectionBusImpl) connectionBus;
	}

	public ConnectionBusImpl getConnectionBus() {
		return connectionBus;
	}

	public EventAdmin getEventAdmin() {
		return eventAdmin;
	}

	public ProjectModelStore getModelProjectStore() {
		return projectModelStore;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	public ILogManager getLogManager() {
		return logManager;
	}

	public I18NModule getI18NModule() {
		return i18nModule;
	}

	/**
	 * The contexts of the session, as long as they are referenced elsewhere.
	 */
	public Collection<java.lang.ref.Reference<IContext>> getCurrentExecutions(UUID sessionId) {
		Collection<java.lang.ref.Reference<IContext>> executions = currentExecutions.get(sessionId);
		// The returned queue is the live one, so its entries may already have cleared referents
		// whose get() returns null.
		return executions == null ? List.of() : executions;
	}

	public void registerExecution(UUID sessionId, IContext context) {
		// computeIfAbsent creates the queue at most once per session, even under concurrent calls.
		Collection<java.lang.ref.Reference<IContext>> executions = currentExecutions.computeIfAbsent(sessionId, id -> new ConcurrentLinkedQueue<>());
		executions.removeIf(execution -> execution.get() == null);
		executions.add(new WeakReference<>(context));
	}

	/**
	 * The component of the project; null until the runtime has built its scheme.
	 */
	public LocalComponent getMainComponent() {
		return mainComponent;
	}

	/**
	 * The factory makes the microflow actions of the given model classes.
	 */
	public void registerMicroflowActionFactory(MicroflowActionFactory factory, Collection<? extends Class<?>> modelClasses) {
		for (Class<?> modelClass : modelClasses) {
			// A class registered again is taken over by the later factory.
			microflowActionFactories.put(modelClass, factory);
		}
	}

	public MicroflowActionFactory getMicroflowActionFactory(Class<?> modelClass) {
		return microflowActionFactories.get(modelClass);
	}

	/**
	 * The handler answers the requests whose resource path is the given path.
	 */
	public void registerRequestHandler(String path, RequestHandler handler) {
		// Paths are matched exactly in processRequest; a second handler for the same path replaces
		// the first.
		requestHandlers.put(path, handler);
	}

	/**
	 * Model classes of plug-ins by their type name in the model file; to be registered before the
	 * model is loaded.
	 */
	public void registerModelClasses(Map<String, ? extends Class<?>> classes) {
		projectModelStore.registerModelClasses(classes);
	}

	@Override
	public void handleEvent(Event event) {
		// Other topics are ignored even if delivered; only container-started starts the runtime.
		if (!EventConstants.ContainerStartedTopic().equals(event.getTopic())) {
			return;
		}
		try {
			start();
		} catch (AdminException e) {
			// Start failures are only logged here, and the status is left to show them. A start
			// refused because the status wasn't CREATED is logged the same way.
			logger().error("The runtime did not start: " + e.getMessage(), e.getCause());
		}
	}

	@Override
	public RuntimeState getStatus() {
		return status;
	}

	@Override
	public void initialize(IAppContainer runningInContainer) {
		this.container = runningInContainer;
	}

	/**
	 * Loads the project's model, announces it and builds its scheme; a model that can't be loaded or
	 * a scheme that can't be built leaves the runtime BROKEN.
	 */
	@Override
	public synchronized void start() throws AdminException {
		// Only a fresh instance starts. After BROKEN, RUNNING or STOPPED the call is refused, so a
		// failed start can't be retried on this instance.
		if (status != RuntimeState.CREATED) {
			throw new AdminException("The runtime can't start while it is " + status, ERR_INVALID_STATE);
		}
		status = RuntimeState.STARTING;
		// The environment variable is only the default of getProperty. For example,
		// -DMX_PROJECT_PATH=/a with MX_PROJECT_PATH=/b in the environment loads /a.
		String projectPath = System.getProperty(PROJECT_PATH_VARIABLE, System.getenv(PROJECT_PATH_VARIABLE));
		if (projectPath == null || projectPath.isEmpty()) {
			status = RuntimeState.BROKEN;
			throw new AdminException(PROJECT_PATH_VARIABLE + " names no project directory", ERR_MISSING_BASEPATH);
		}
		Path projectDirectory = Paths.get(projectPath);
		try {
			projectModelStore.load(projectDirectory);
		} catch (IOException e) {
			status = RuntimeState.BROKEN;
			throw new AdminException(e.getMessage(), e);
		}
		status = RuntimeState.STARTING_HAS_MODELCONF;
		logger().info("Model of " + projectDirectory + " loaded.");
		try {
			// sendEvent delivers synchronously, so every handler of the model-loaded topic has
			// returned before the scheme is built, and one that throws stops the start.
			eventAdmin.sendEvent(new Event(EventConstants.ModelLoadedTopic(), new HashMap<String, Object>()));
		} catch (Exception e) {
			// Handlers are called through reflection, so their failures may arrive wrapped.
			status = RuntimeState.BROKEN;
			throw new AdminException("Handling the loaded model failed", e);
		}

		LocalComponent component = new LocalComponent(this, schemeFactory, projectDirectory);
		// Registered before the scheme is built, so the factory stays registered even when
		// building fails and the component never becomes the main one.
		registerMicroflowActionFactory(new JavaActionCallFactory(component), JavaActionCallFactory.classes());
		try {
			component.schemeManager().initialize();
		} catch (RuntimeException e) {
			status = RuntimeState.BROKEN;
			throw new AdminException("Building the scheme failed: " + e.getMessage(), e);
		}
		// Published only after the scheme exists, so getMainComponent returns null during the
		// earlier steps and after a failed build.
		mainComponent = component;
		status = RuntimeState.STARTING_HAS_CORE;
		logger().info("Scheme built.");

		try {
			startConnectionBus(component);
		} catch (Exception e) {
			status = RuntimeState.BROKEN;
			throw new AdminException("Starting the connection bus failed: " + e.getMessage(), e);
		}
		// Not wrapped, because this method logs its own failures; the runtime reaches RUNNING even
		// when the roles or administrator could not be made.
		initializeUserRolesAndLanguages(component);

		status = RuntimeState.RUNNING;
		logger().info("Runtime started.");
	}

	/**
	 * Initializes the connection bus with the licence check, creates the database where it is
	 * missing, runs the initial database commands and the DDL that takes the database to the
	 * model's schema, and numbers the entities as the database does.
	 */
	private void startConnectionBus(LocalComponent component) {
		status = RuntimeState.STARTING_INITIALIZING_CONNECTIONBUS;
		ModelSettings settings = projectModelStore.getProjectSettings().getModelSettings();
		ConnectionBusConfig config = new ConnectionBusConfig(settings.getDecimalRoundingMode(), settings.enableDataStorageOptimisticLocking());
		// A profiler that records nothing: entering returns no future and exiting ignores the call
		// it is given.
		DatabaseProfiler profiler = new DatabaseProfiler() {
			public java.util.concurrent.Future<?> logEnterDatabase(com.dravivo.systemwideinterfaces.core.IContext context, String query) {
				return null;
			}

			public void logExitDatabase(com.dravivo.systemwideinterfaces.core.IContext context, java.util.concurrent.Future<?> call) {
			}
		};
		// The token resolver is curried: a context yields a function from token to the value the
		// core resolves for it.
		DatabaseSynchronizationInformation information = connectionBus.initialize(component.core(), config,
				component.licenseUtil().licenseCheck(), context -> token -> component.core().resolveTokens(context, token), profiler);
		// The database is created only when the synchronization information is the model kind and
		// asks for it; any other kind skips creation.
		if (information instanceof ModelSynchronizationInformation && ((ModelSynchronizationInformation) information).shouldCreateDatabase()) {
			status = RuntimeState.STARTING_HAS_NO_DB;
			logger().info("Creating database " + ((ModelSynchronizationInformation) information).getDatabaseName() + ".");
			connectionBus.createDatabase();
		}
		// Runs on a connection with no context. A failing command wraps its SQLException in
		// CoreRuntimeException, which start turns into BROKEN.
		connectionBus.executeWithConnection(scala.Option.empty(), connection -> {
			for (SQLCommand command : connectionBus.getInitialDatabaseCommands()) {
				try (PreparedStatement statement = connection.prepareStatement(command.getValue())) {
					statement.execute();
				} catch (SQLException e) {
					throw new com.dravivo.core.CoreRuntimeException("Initial database command failed: " + command.getValue(), e);
				}
			}
			return null;
		});
		information = connectionBus.collectDatabaseSynchronizationInformation();
		// Collects and applies DDL until a round yields none, so commands that only arise after
		// earlier ones are applied too; null information ends the loop.
		while (information != null && !information.getDDLCommands().isEmpty()) {
			connectionBus.executeDDLCommands(component.core());
			information = connectionBus.collectDatabaseSynchronizationInformation();
		}
		connectionBus.postInitialize(ADMIN_USER, null, configuration.getAdminUserRoleName());
		Map<UUID, Short> entityIds = connectionBus.getEntityIdsByUUID();
		// Entities whose model GUID the database doesn't know keep the id they already had.
		for (MetaObject metaObject : component.schemeManager().getScheme().getMetaObjects().values()) {
			Short id = entityIds.get(metaObject.getModelGUID());
			if (id != null) {
				metaObject.setId(id);
			}
		}
		status = RuntimeState.STARTING_HAS_CONNECTIONBUS;
		logger().info("Connection bus started.");
	}

	/**
	 * Makes the model's user roles (with the roles they may grant), its default language and the
	 * administrator account named to postInitialize (with the AdminUserRoleName role, and no
	 * password to log in with) where the database lacks them, and hands all user roles to the
	 * session manager. A data call that fails, as every one the licence check refuses, is logged and
	 * the start goes on.
	 */
	private void initializeUserRolesAndLanguages(LocalComponent component) {
		InternalCore core = component.core();
		IContext context = core.createSystemContext();
		try {
			List<IDravivoObject> roles = new ArrayList<>(core.createXPathQuery("//System.UserRole").execute(context));
			Map<String, IDravivoObject> roleByName = new LinkedHashMap<>();
			// Existing roles are keyed by Name. If two roles share a name, the later one stays in
			// the map, while both stay in roles.
			roles.forEach(role -> roleByName.put(role.getValue(context, "Name"), role));
			List<ModelUserRole> made = new ArrayList<>();
			for (ModelUserRole modelRole : projectModelStore.getUserRoles().values()) {
				// Only model roles missing by name are created, so a later start adds nothing for
				// roles already stored.
				if (!roleByName.containsKey(modelRole.getName())) {
					IDravivoObject role = core.instantiate(context, "System.UserRole");
					role.setValue(context, "Name", modelRole.getName());
					core.commit(context, role);
					roles.add(role);
					roleByName.put(modelRole.getName(), role);
					made.add(modelRole);
				}
			}
			// Grantable roles are set in a second pass, after every missing role exists, so a role
			// may grant one created later in the first loop. Roles that already existed keep their
			// stored grants.
			for (ModelUserRole modelRole : made) {
				if (!modelRole.getGrantableRoles().isEmpty()) {
					List<IDravivoIdentifier> grantable = new ArrayList<>();
					modelRole.getGrantableRoles().forEach(name -> grantable.add(roleByName.get(name).getId()));
					roleByName.get(modelRole.getName()).setValue(context, "System.grantableRoles", grantable);
					core.commit(context, roleByName.get(modelRole.getName()));
				}
			}
			// Receives every role, stored and new, so the session manager knows all of them.
			component.sessionManager().initializeUserRoles(roles);

			String code = projectModelStore.defaultLanguage();
			if (component.languages().getLanguage(code) == null) {
				IDravivoObject language = core.instantiate(context, "System.Language");
				language.setValue(context, "Code", code);
				core.commit(context, language);
			}

			// The account is made only when none of that name exists, so its roles are not reset
			// on later starts.
			if (User.findUser(component, context, ADMIN_USER).isEmpty()) {
				User admin = new User(component, context, User.createUser(component, context, ADMIN_USER));
				admin.addUserRole(configuration.getAdminUserRoleName());
				admin.commit();
			}
		} catch (RuntimeException e) {
			// Any RuntimeException ends the remaining steps; a failed role commit, for example,
			// skips the language and administrator. It is logged as a warning with its message
			// only, not its stack trace.
			logger().warn("Making the model's user roles, languages and administrator account failed: " + e.getMessage());
		}
	}

	/**
	 * Hands the request to the handler registered for its resource path; a path without one is
	 * answered with NOT_FOUND.
	 */
	@Override
	public void processRequest(IMxRuntimeRequest req, IMxRuntimeResponse resp) throws Exception {
		// Refused outside RUNNING, even when handlers were registered before or during start.
		if (status != RuntimeState.RUNNING) {
			throw new AdminException("The runtime can't handle requests while it is " + status, ERR_INVALID_STATE);
		}
		// The lookup is exact: a handler registered at /api/ doesn't receive /api/x.
		RequestHandler handler = req.getResourcePath() == null ? null : requestHandlers.get(req.getResourcePath());
		if (handler == null) {
			resp.setStatus(IMxRuntimeResponse.NOT_FOUND);
		} else {
			handler.processRequest(req, resp);
		}
	}

	@Override
	public synchronized void shutdown() throws AdminException {
		// Shutting down from CREATED, a STARTING state or BROKEN is allowed; only a second
		// shutdown is refused.
		if (status == RuntimeState.STOPPING || status == RuntimeState.STOPPED) {
			throw new AdminException("The runtime is already " + status, ERR_INVALID_STATE);
		}
		status = RuntimeState.STOPPING;
		// Null only when no bus was injected; otherwise the bus is shut down whether or not start
		// reached it.
		if (connectionBus != null) {
			connectionBus.shutdown();
		}
		status = RuntimeState.STOPPED;
		logger().info("Runtime stopped.");
	}

	private ILogNode logger() {
		// Every message of the runtime goes to the Core log node, which is looked up on each call.
		return logManager.getLogNode("Core");
	}
}
