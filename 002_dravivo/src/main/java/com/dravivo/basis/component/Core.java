package com.dravivo.basis.component;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.GetRequest;
import com.dravivo.basis.connectionbus.requests.types.OQLTextGetRequest;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.basis.actionmanagement.MicroflowCallBuilderImpl;
import com.dravivo.basis.actionmanagement.MicroflowStructure;
import com.dravivo.basis.actionmanagement.UserActionCallBuilder;
import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.session.SessionFactory;
import com.dravivo.basis.util.DataType;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.core.conf.Configuration;
import com.dravivo.logging.ILogNode;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDataType;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.ILanguage;
import com.dravivo.systemwideinterfaces.core.meta.IMetaAssociation;
import com.dravivo.systemwideinterfaces.core.meta.IMetaObject;

import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import scala.concurrent.Future;
import scala.concurrent.Promise;

/**
 * The core of a component over its meta model and its microflow engine. Data access (retrieving,
 * committing and deleting objects, file contents) goes through the connection bus, which the
 * runtime does not start yet: until it does, those members report that.
 */
public class Core implements InternalCore {
	private final LocalComponent component;
	private final ExecutorService asyncExecutor = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "Microflow");
		thread.setDaemon(true);
		return thread;
	});

	public Core(LocalComponent component) {
		this.component = component;
	}

	@Override
	public ILogNode getLogger(String name) {
		return component.runtime().getLogManager().getLogNode(name);
	}

	@Override
	public Configuration getConfiguration() {
		return component.configuration();
	}

	@Override
	public IContext createSystemContext() {
		return SessionFactory.createSystemSession(component).createSudoContext();
	}

	@Override
	public IDravivoIdentifier createDravivoIdentifier(long id) {
		return new DravivoIdentifier(component, Long.toString(id));
	}

	@Override
	public IDravivoIdentifier createDravivoIdentifier(String id) {
		return new DravivoIdentifier(component, id);
	}

	@Override
	public IMetaObject getMetaObject(String name) {
		return component.schemeManager().getMetaObject(name);
	}

	@Override
	public Collection<? extends IMetaObject> getMetaObjects() {
		return component.schemeManager().getScheme().getMetaObjects().values();
	}

	@Override
	public Collection<? extends IMetaAssociation> getMetaAssociations() {
		return component.schemeManager().getScheme().getAssociations();
	}

	@Override
	public boolean isSubClassOf(String superClass, String type) {
		return getMetaObject(type).isSubClassOf(getMetaObject(superClass));
	}

	@Override
	public IDravivoObject instantiate(IContext context, String objectType) {
		return component.schemeManager().getInstance(context, objectType);
	}

	@Override
	public IDataType createDataType(String type) {
		return new DataType(component, type);
	}

	@Override
	public Map<String, IDataType> getInputParameters(String microflowName) {
		Map<String, IDataType> parameters = new LinkedHashMap<>();
		for (ModelMicroflowParameter parameter : component.microflowEngine().getMicroflowStructure(microflowName).getInputParameters()) {
			parameters.put(parameter.getName(), createDataType(parameter.getType()));
		}
		return parameters;
	}

	@Override
	public <R> MicroflowCallBuilderImpl<R> microflowCall(String microflowName) {
		return new MicroflowCallBuilderImpl<>(component.microflowEngine(), microflowName);
	}

	@Override
	public UserActionCallBuilder userActionCall(String javaActionName) {
		return new UserActionCallBuilder(component, javaActionName);
	}

	@Override
	public Future<Object> executeAsyncScala(IContext context, String microflowName, Object[] arguments) {
		MicroflowStructure microflow = component.microflowEngine().getMicroflowStructure(microflowName);
		List<ModelMicroflowParameter> inputs = microflow.getInputParameters();
		Map<String, Object> parameters = new HashMap<>();
		for (int i = 0; i < Math.min(arguments.length, inputs.size()); i++) {
			parameters.put(inputs.get(i).getName(), arguments[i]);
		}
		Promise<Object> promise = Promise.apply();
		asyncExecutor.execute(() -> {
			try {
				promise.success(component.microflowEngine().execute(context, microflowName, parameters));
			} catch (Throwable t) {
				promise.failure(t);
			}
		});
		return promise.future();
	}

	@Override
	public <R> R runAction(CoreAction<R> action) {
		IContext context = action.getContext();
		try {
			if (context instanceof Context) {
				return ((Context) context).run(action);
			}
			context.getActionStack().push(action);
			try {
				return action.execute();
			} finally {
				context.getActionStack().pop();
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new CoreRuntimeException("An error occurred while executing the action " + action.getMetaInfo(), e);
		}
	}

	/**
	 * The text is given back as it is, but for the token [%CurrentDateTime%].
	 */
	@Override
	public Object resolveTokens(IContext context, String text) {
		if ("[%CurrentDateTime%]".equals(text)) {
			return new Date();
		}
		if (text != null && text.startsWith("[%") && text.endsWith("%]")) {
			throw new CoreRuntimeException("Unknown token " + text);
		}
		return text;
	}

	@Override
	public String getInternationalizedString(IContext context, String key, Object... args) {
		return getInternationalizedString(component.projectStore().defaultLanguage(), key, args);
	}

	/**
	 * The project's system text of the key, with the arguments in place of {0}, {1}, ...; the key
	 * itself where the project has no such text. The project's texts are those of its default
	 * language.
	 */
	@Override
	public String getInternationalizedString(String languageCode, String key, Object... args) {
		String text = component.projectStore().getSystemTextKeyMapping().getOrDefault(key, key);
		return args == null || args.length == 0 ? text : MessageFormat.format(text, args);
	}

	@Override
	public Locale getLocale(IContext context) {
		return Locale.forLanguageTag(component.projectStore().defaultLanguage().replace('_', '-'));
	}

	@Override
	public ILanguage getLanguage(IContext context) {
		throw needsConnectionBus("getLanguage");
	}

	@Override
	public void commit(IContext context, IDravivoObject object) {
		throw needsConnectionBus("commit");
	}

	@Override
	public void commitWithoutEvents(IContext context, IDravivoObject object) {
		throw needsConnectionBus("commitWithoutEvents");
	}

	@Override
	public void delete(IContext context, IDravivoObject... objects) {
		throw needsConnectionBus("delete");
	}

	@Override
	public XPathQuery createXPathQuery(String xpath) {
		throw needsConnectionBus("createXPathQuery");
	}

	@Override
	public IDravivoObject retrieveId(IContext context, IDravivoIdentifier id) {
		throw needsConnectionBus("retrieveId");
	}

	@Override
	public List<IDravivoObject> retrieveIdList(IContext context, List<IDravivoIdentifier> ids) {
		throw needsConnectionBus("retrieveIdList");
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset,
			Map<String, String> sort, int depth) {
		throw needsConnectionBus("retrieveXPathQuery");
	}

	@Override
	public List<IDravivoObject> retrieveXPathQuery(IContext context, String xpath, int amount, int offset,
			Map<String, String> sort) {
		throw needsConnectionBus("retrieveXPathQuery");
	}

	@Override
	public OQLTextGetRequest createOQLTextGetRequest() {
		throw needsConnectionBus("createOQLTextGetRequest");
	}

	@Override
	public XPathTextGetRequest createXPathTextGetRequest() {
		throw needsConnectionBus("createXPathTextGetRequest");
	}

	@Override
	public RetrievalSchema createRetrievalSchema() {
		throw needsConnectionBus("createRetrievalSchema");
	}

	@Override
	public DataTable retrieveOQLDataTable(IContext context, GetRequest request) {
		throw needsConnectionBus("retrieveOQLDataTable");
	}

	@Override
	public long retrieveXPathQueryAggregate(IContext context, String xpath) {
		throw needsConnectionBus("retrieveXPathQueryAggregate");
	}

	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path) {
		throw needsConnectionBus("retrieveByPath");
	}

	@Override
	public List<IDravivoObject> retrieveByPath(IContext context, IDravivoObject object, String path, String targetType,
			boolean reverse) {
		throw needsConnectionBus("retrieveByPath");
	}

	@Override
	public InputStream getImage(IContext context, IDravivoObject image, boolean thumbnail) {
		throw needsConnectionBus("getImage");
	}

	@Override
	public void storeFileDocumentContent(IContext context, IDravivoObject fileDocument, String name, InputStream content) {
		throw needsConnectionBus("storeFileDocumentContent");
	}

	@Override
	public long getNumberConcurrentSessions() {
		throw needsConnectionBus("getNumberConcurrentSessions");
	}

	private static CoreRuntimeException needsConnectionBus(String member) {
		return new CoreRuntimeException(member + " needs the connection bus, which this runtime does not start yet");
	}
}
