package com.dravivo.webui.internal;

import com.dravivo.basis.component.MxRuntime;
import com.dravivo.logging.ILogNode;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.webui.actions.client.StoredAsyncActionRunner;
import com.dravivo.webui.model.ModelClassMap;
import com.dravivo.webui.model.forms.ModelColumnGrid;
import com.dravivo.webui.model.forms.ModelGrid;
import com.dravivo.webui.schemas.GridSchema;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The web client's module of the runtime: it registers the model classes of pages, grids and
 * reports with the runtime (before the model is loaded) and finds them in the loaded model.
 */
public class WebUI {
	public static final String LOG_NODE = "WebUI";

	private final MxRuntime runtime;
	private final Map<Long, StoredAsyncActionRunner.StoredAsyncAction> storedAsyncActions = new ConcurrentHashMap<>();

	public WebUI(MxRuntime runtime) {
		this.runtime = runtime;
		runtime.registerModelClasses(ModelClassMap.classes());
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

	public Map<Long, StoredAsyncActionRunner.StoredAsyncAction> getStoredAsyncActions() {
		return storedAsyncActions;
	}
}
