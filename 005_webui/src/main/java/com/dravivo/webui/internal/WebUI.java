package com.dravivo.webui.internal;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.logging.ILogNode;
import com.dravivo.m2ee.api.IMxRuntime;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.webui.actions.client.StoredAsyncActionRunner;
import com.dravivo.webui.model.ModelClassMap;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelGrid;
import com.dravivo.webui.reporting.register.ReportRegister;
import com.dravivo.webui.requesthandling.ClientRequestHandler;
import com.dravivo.webui.requesthandling.FileRequestHandler;
import com.dravivo.webui.requesthandling.LoginRequestHandler;
import com.dravivo.webui.schemas.GridSchema;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The web client's module of the runtime, activated by the container: it registers the model
 * classes of pages, grids and reports with the runtime (before the model is loaded) and the
 * client, login and file request handlers, and finds them in the loaded model.
 */
@Component(immediate = true)
public class WebUI {
	public static final String LOG_NODE = "WebUI";

	private final MxRuntime runtime;
	private final Map<UUID, Map<Long, StoredAsyncActionRunner.StoredAsyncAction>> storedAsyncActions = new ConcurrentHashMap<>();
	private final Map<Long, UUID> downloads = new ConcurrentHashMap<>();
	private ReportRegister reportRegister;

	@Activate
	public WebUI(@Reference IMxRuntime runtime) {
		this.runtime = (MxRuntime) runtime;
		this.runtime.registerModelClasses(ModelClassMap.classes());
		ClientRequestHandler client = new ClientRequestHandler(this);
		this.runtime.registerRequestHandler(ClientRequestHandler.PATH, client);
		LoginRequestHandler login = new LoginRequestHandler(this, client);
		this.runtime.registerRequestHandler(LoginRequestHandler.LOGIN_PATH, login);
		this.runtime.registerRequestHandler(LoginRequestHandler.LOGOUT_PATH, login);
		this.runtime.registerRequestHandler(FileRequestHandler.PATH, new FileRequestHandler(this, client));
	}

	public MxRuntime getRuntime() {
		return runtime;
	}

	public ProjectModelStore getModelStore() {
		return runtime.getModelProjectStore();
	}

	public ILogNode getLogger() {
		return runtime.getLogManager().getLogNode(LOG_NODE);
	}

	/**
	 * The widgets of the model as it is loaded now.
	 */
	public Navigation getNavigation() {
		return new Navigation(getModelStore().getProject().getModules());
	}

	public ModelGrid getGrid(UUID gridId) {
		return getNavigation().getGrids().get(gridId);
	}

	public GridSchema getGridSchema(UUID gridId) {
		return new GridSchema(runtime.getMainComponent().core(), (ModelColumnGrid) getGrid(gridId));
	}

	/**
	 * The reports of the model, registered when they are first asked for: the runtime runs by then,
	 * with the scheme that they need.
	 */
	public synchronized ReportRegister getReportRegister() {
		if (reportRegister == null) {
			ReportRegister register = new ReportRegister(runtime.getMainComponent(), this);
			register.registerReports();
			reportRegister = register;
		}
		return reportRegister;
	}

	/**
	 * The actions of the session that run on after their requests, by the async id that the client gave them.
	 */
	public Map<Long, StoredAsyncActionRunner.StoredAsyncAction> getStoredAsyncActions(UUID sessionId) {
		return storedAsyncActions.computeIfAbsent(sessionId, id -> new ConcurrentHashMap<>());
	}

	/**
	 * The file documents that a download feedback handed to a session, by id, with the id of the
	 * session that may fetch them (see FileRequestHandler).
	 */
	public Map<Long, UUID> getDownloads() {
		return downloads;
	}
}
