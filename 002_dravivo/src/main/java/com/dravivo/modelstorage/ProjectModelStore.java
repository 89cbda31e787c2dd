/*
 * Keeps the loaded project model and answers lookups on it. Each load reads the project's model
 * file, puts the bundled System module before the file's modules, and reads the result through a
 * new ModelReader with the registered $type names. Only a successful read replaces the component
 * index, the role index and the project. These are volatile fields, so other threads see whole old
 * or new values; before the first load they see an empty project with no modules.
 */
package com.dravivo.modelstorage;

import com.dravivo.databroker.model.kafka.ModelPublishedKafkaResource;
import com.dravivo.model.datasets.*;
import com.dravivo.model.domainmodels.*;
import com.dravivo.model.enumerations.ModelCondition;
import com.dravivo.model.enumerations.ModelEnumeration;
import com.dravivo.model.enumerations.ModelEnumerationValue;
import com.dravivo.model.images.ModelImage;
import com.dravivo.model.microflows.ModelJavaActionCallAction;
import com.dravivo.model.microflows.ModelMicroflow;
import com.dravivo.model.microflows.ModelMicroflowParameter;
import com.dravivo.model.projects.ModelModule;
import com.dravivo.model.projects.ModelProject;
import com.dravivo.model.projects.ModelProjectSettings;
import com.dravivo.model.projects.ModelSettings;
import com.dravivo.model.regularexpressions.ModelRegularExpression;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.model.texts.ModelText;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.osgi.service.component.annotations.Component;

/**
 * The project's model: read by {@link #load(Path)} from the project's model file
 * (model/model.json in the project directory) together with the System module that ships with the
 * runtime (System.json beside this class).
 */
@Component(service = ProjectModelStore.class)
public class ProjectModelStore
{
	/**
	 * Resolved against the project directory given to load.
	 */
	public static final String MODEL_FILE = "model/model.json";

	/**
	 * Each class becomes a $type under its simple name without the "Model" prefix, so
	 * ModelStringAttributeType becomes "StringAttributeType". Two classes with one simple name
	 * would make toMap throw when this store is created.
	 */
	private static final List<Class<?>> RUNTIME_MODEL_CLASSES = List.of(
		ModelEntity.class, ModelNoGeneralization.class, ModelGeneralization.class, ModelEntityKey.class,
		ModelEntityKeyPart.class, ModelQueryBasedRemoteEntitySource.class, ModelMaterializedRemoteEntitySource.class,
		ModelAttribute.class, ModelAutoNumberAttributeType.class, ModelBinaryAttributeType.class,
		ModelBooleanAttributeType.class, ModelDateTimeAttributeType.class, ModelDecimalAttributeType.class,
		ModelEnumerationAttributeType.class, ModelHashedStringAttributeType.class, ModelIntegerAttributeType.class,
		ModelLongAttributeType.class, ModelStringAttributeType.class, ModelStoredValue.class,
		ModelCalculatedValue.class, ModelMappedValue.class, ModelIndex.class, ModelIndexedAttribute.class,
		ModelAssociation.class, ModelDeleteBehavior.class, ModelValidationRule.class, ModelEqualsToRuleInfo.class,
		ModelMaxLengthRuleInfo.class, ModelRangeRuleInfo.class, ModelRegExRuleInfo.class,
		ModelRequiredRuleInfo.class, ModelUniqueRuleInfo.class, ModelAccessRule.class, ModelMemberAccess.class,
		ModelEnumeration.class, ModelEnumerationValue.class, ModelCondition.class, ModelRegularExpression.class,
		ModelImage.class, ModelText.class, ModelMicroflow.class, ModelMicroflowParameter.class, ModelJavaActionCallAction.class, ModelModule.class,
		ModelProject.class, ModelProjectSettings.class, ModelSettings.class, ModelProjectSecurity.class,
		ModelUserRole.class, ModelDataSet.class, ModelOqlDataSetSource.class, ModelJavaDataSetSource.class,
		ModelDataSetColumn.class, ModelDataSetParameter.class, ModelDataSetNumericConstraint.class,
		ModelDataSetDateTimeConstraint.class, ModelDataSetObjectConstraint.class, ModelDataSetAccess.class,
		ModelDataSetModuleRoleAccess.class, ModelDataSetParameterAccess.class, ModelDataSetConstraintAccess.class,
		ModelPublishedKafkaResource.class);

	/**
	 * Model type names ("$type" in the model file) to classes: the runtime's own, named by their
	 * class name without "Model" (such as "StringAttributeType"), and those registered by plug-ins.
	 */
	private final Map<String, Class<?>> modelClasses = new ConcurrentHashMap<>(RUNTIME_MODEL_CLASSES.stream()
		.collect(Collectors.toMap(c -> c.getSimpleName().substring("Model".length()), Function.identity())));

	/**
	 * These hold until the first successful load: a project with a random id and default settings,
	 * no modules and no roles.
	 */
	private volatile ModelProject project = new ModelProject(UUID.randomUUID(), null);
	private volatile ComponentModelStore componentStore = new ComponentModelStore(List.of());
	private volatile Map<String, ModelUserRole> userRoles = Map.of();

	/**
	 * Takes effect from the next load, since each load hands this map to a new reader; a name
	 * already in use is replaced.
	 */
	public void registerModelClasses(Map<String, ? extends Class<?>> classes)
	{
		modelClasses.putAll(classes);
	}

	/**
	 * Reads the model file of the given project directory; a file that can't be read or that does not
	 * describe a model is reported with its place in the file, and the model stays as it was.
	 */
	public void load(Path projectDirectory) throws IOException
	{
		Path file = projectDirectory.resolve(MODEL_FILE);
		try {
			// Parse failures raise JSONException, which the catch below turns into an IOException
			// naming the file.
			JSONObject json = new JSONObject(Files.readString(file));
			JSONObject system;
			try (InputStream in = ProjectModelStore.class.getResourceAsStream("System.json")) {
				system = new JSONObject(new JSONTokener(in));
			}
			// System comes first, so its documents come first in every index, and a file module
			// with the same name fails ModelReader's name check.
			JSONArray modules = new JSONArray().put(system);
			if (json.has("Modules")) {
				// A file without Modules still gets the System module.
				modules.putAll(json.getJSONArray("Modules"));
			}
			json.put("Modules", modules);

			// Read into a local, so a failure leaves the previous project, index and roles in
			// place.
			ModelProject loaded = new ModelReader(modelClasses).read(json, ModelProject.class);
			componentStore = new ComponentModelStore(loaded.getModules());
			// Keeps roles in file order, keyed by name; the merge keeps the later role, though
			// ModelReader already rejects a repeated role name.
			userRoles = loaded.getSecurity().getUserRoles().stream()
				.collect(Collectors.toMap(ModelUserRole::getName, Function.identity(), (a, b) -> b, LinkedHashMap::new));
			// Published last, after both indexes; the three assignments are separate steps, not
			// one atomic step.
			project = loaded;
		} catch (IOException | JSONException e) {
			// The message joins the file with the reader's located message, such as
			// "Shop/Documents[0]: a ModelElement needs a $type".
			throw new IOException("Invalid model file " + file + ": " + e.getMessage(), e);
		}
	}

	public ComponentModelStore getComponentStore()
	{
		return componentStore;
	}

	public ModelProject getProject()
	{
		return project;
	}

	public Map<String, ModelUserRole> getUserRoles()
	{
		return userRoles;
	}

	/**
	 * Reads whichever project is current at the time of the call.
	 */
	public ModelProjectSecurity getSecurity()
	{
		return project.getSecurity();
	}

	public ModelProjectSettings getProjectSettings()
	{
		return project.getSettings();
	}

	public String defaultLanguage()
	{
		return project.getSettings().getDefaultLanguage();
	}

	public Map<String, String> getSystemTextKeyMapping()
	{
		return project.getSystemTexts();
	}

	/**
	 * The pattern of a custom date format, or "" for the fixed formats, which each caller formats
	 * itself.
	 */
	public String getCustomDateFormatPattern(String languageCode, String mxDateFormat, String customDateFormat)
	{
		// "Custom" in any letter case with a non-null pattern returns that pattern; every other
		// combination, including "custom" with null, gives "".
		if ("custom".equalsIgnoreCase(mxDateFormat) && customDateFormat != null) {
			return customDateFormat;
		}
		return "";
	}
}
