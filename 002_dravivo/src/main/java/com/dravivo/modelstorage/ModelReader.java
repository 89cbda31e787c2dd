/*
 * Reads a model in one pass. readElement creates each element with its container and passes every
 * property to readValue, which recurses into elements, lists and maps and sets annotated fields by
 * reflection. Names fill the named map, and strings in element-typed fields wait in references
 * until the tree is complete, so a reference may name an element that is read later. Neither
 * collection is ever cleared, so one reader serves one read call.
 */
package com.dravivo.modelstorage;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Fills model classes from a JSON model. Each JSON object becomes an instance of the class that its
 * "$type" names (a name registered with the reader) or else of the declared type of the property
 * that holds it; its keys are the names of the class's {@link ModelProperty} fields. An element with
 * a "Name" is known by its qualified name (the names on its path joined by dots, such as
 * "Module.Entity.Attribute"), and a property of a model class type may hold that name as a string to
 * refer to an element anywhere in the model. "$id" gives an element's id; without it the id is
 * derived from the element's place in the model, so it stays the same from one load to the next.
 */
public class ModelReader
{
	private final Map<String, Class<?>> types;
	private final Map<String, ModelElement> named = new HashMap<>();
	private final List<Reference> references = new ArrayList<>();

	public ModelReader(Map<String, Class<?>> types)
	{
		this.types = types;
	}

	public <T extends ModelElement> T read(JSONObject json, Class<T> type) throws IOException
	{
		T root = type.cast(readElement(json, type, null, "", ""));
		// The first name that cannot be resolved ends the read with an IOException, and no root is
		// returned.
		for (Reference reference : references) {
			reference.resolve();
		}
		return root;
	}

	private ModelElement readElement(JSONObject json, Class<?> declared, ModelElement container, String path, String namePrefix) throws IOException
	{
		Class<?> type = declared;
		// $type may only narrow the declared type; a List<ModelElement> accepts any registered
		// model class.
		if (json.has("$type")) {
			String typeName = (String) expect(json.get("$type"), String.class, path + "/$type");
			type = types.get(typeName);
			if (type == null) {
				throw error(path, "unknown $type '" + typeName + "'");
			}
			if (!declared.isAssignableFrom(type)) {
				throw error(path, "$type '" + typeName + "' is no " + declared.getSimpleName());
			}
		}
		// Checked after $type, so an interface or abstract declared type is fine as long as the
		// file names a concrete class.
		if (type.isInterface() || Modifier.isAbstract(type.getModifiers())) {
			throw error(path, "a " + declared.getSimpleName() + " needs a $type");
		}

		String name = json.has("Name") ? (String) expect(json.get("Name"), String.class, path + "/Name") : null;
		// Name "Order" under prefix "Shop" gives "Shop.Order"; an unnamed element is located by
		// its JSON path instead, such as "Shop/Documents[0]".
		String qualifiedName = name == null ? null : namePrefix.isEmpty() ? name : namePrefix + "." + name;
		String location = qualifiedName == null ? path : qualifiedName;
		// nameUUIDFromBytes builds a version 3 UUID from the location text, so renaming an
		// element, or moving an unnamed one, changes its id.
		UUID id = json.has("$id")
			? parseUuid(json.get("$id"), location + "/$id")
			: UUID.nameUUIDFromBytes(location.getBytes(StandardCharsets.UTF_8));

		ModelElement element;
		try {
			// Defaults set in the constructor, such as nested settings objects, exist before
			// properties are set, and a property in the file replaces them.
			element = (ModelElement) type.getConstructor(UUID.class, ModelElement.class).newInstance(id, container);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Model class " + type.getName() + " has no public (UUID, ModelElement) constructor", e);
		}
		// One map serves every kind, so an entity and a microflow with the same qualified name
		// also clash.
		if (qualifiedName != null && named.put(qualifiedName, element) != null) {
			throw error(location, "a second element has this name");
		}

		Map<String, Field> fields = properties(type);
		// Children of an unnamed element keep the outer prefix, so roles under the unnamed
		// Security object are known by their bare names.
		String childPrefix = qualifiedName == null ? namePrefix : qualifiedName;
		for (String key : json.keySet()) {
			// Only these two keys are skipped; "Name" must also be a ModelProperty of the class,
			// or it counts as an unknown property.
			if (key.equals("$type") || key.equals("$id")) {
				continue;
			}
			Field field = fields.get(key);
			if (field == null) {
				throw error(location, "unknown property '" + key + "' of " + type.getSimpleName());
			}
			Object raw = json.get(key);
			// Only the field's own type is tested, so a string inside a list of elements is read
			// as an element and fails.
			if (ModelElement.class.isAssignableFrom(field.getType()) && raw instanceof String) {
				references.add(new Reference(element, field, (String) raw, location + "/" + key));
			} else {
				set(field, element, readValue(raw, field.getGenericType(), element, location + "/" + key, childPrefix));
			}
		}
		return element;
	}

	private Object readValue(Object raw, Type genericType, ModelElement container, String path, String namePrefix) throws IOException
	{
		Class<?> type = rawClass(genericType);
		// JSON null clears an object field but is refused for primitives, which Field.set cannot
		// fill with null.
		if (raw == JSONObject.NULL) {
			if (type.isPrimitive()) {
				throw error(path, "null is no " + type.getSimpleName());
			}
			return null;
		}
		if (ModelElement.class.isAssignableFrom(type)) {
			return readElement((JSONObject) expect(raw, JSONObject.class, path), type, container, path, namePrefix);
		}
		if (type == List.class) {
			JSONArray array = (JSONArray) expect(raw, JSONArray.class, path);
			// List and Map fields must declare type arguments; the first argument, or for maps the
			// second, drives the conversion of each item.
			Type elementType = ((ParameterizedType) genericType).getActualTypeArguments()[0];
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < array.length(); i++) {
				list.add(readValue(array.get(i), elementType, container, path + "[" + i + "]", namePrefix));
			}
			return list;
		}
		if (type == Map.class) {
			JSONObject object = (JSONObject) expect(raw, JSONObject.class, path);
			Type valueType = ((ParameterizedType) genericType).getActualTypeArguments()[1];
			Map<String, Object> map = new LinkedHashMap<>();
			for (String key : object.keySet()) {
				map.put(key, readValue(object.get(key), valueType, container, path + "/" + key, namePrefix));
			}
			return map;
		}
		if (type == String.class) {
			return expect(raw, String.class, path);
		}
		if (type == boolean.class || type == Boolean.class) {
			return expect(raw, Boolean.class, path);
		}
		if (type == int.class || type == Integer.class) {
			// Any JSON number is narrowed: 2.9 becomes 2 for an int field.
			return ((Number) expect(raw, Number.class, path)).intValue();
		}
		if (type == long.class || type == Long.class) {
			return ((Number) expect(raw, Number.class, path)).longValue();
		}
		if (type == double.class || type == Double.class) {
			return ((Number) expect(raw, Number.class, path)).doubleValue();
		}
		if (type == UUID.class) {
			return parseUuid(raw, path);
		}
		if (type == byte[].class) {
			try {
				// Only the basic Base64 alphabet is accepted; any other text is reported as no
				// Base64 value.
				return Base64.getDecoder().decode((String) expect(raw, String.class, path));
			} catch (IllegalArgumentException e) {
				throw error(path, "no Base64 value");
			}
		}
		if (type.isEnum()) {
			String value = (String) expect(raw, String.class, path);
			// Matches the exact, case-sensitive constant name, such as "CHECKEVERYTHING".
			for (Object constant : type.getEnumConstants()) {
				if (((Enum<?>) constant).name().equals(value)) {
					return constant;
				}
			}
			throw error(path, "'" + value + "' is no " + type.getSimpleName());
		}
		// A field type outside this list is an error in a model class, hence IllegalStateException
		// rather than a file error.
		throw new IllegalStateException("Model property type " + genericType + " is not supported");
	}

	private UUID parseUuid(Object raw, String path) throws IOException
	{
		try {
			return UUID.fromString((String) expect(raw, String.class, path));
		} catch (IllegalArgumentException e) {
			throw error(path, "no UUID");
		}
	}

	private static Object expect(Object raw, Class<?> jsonType, String path) throws IOException
	{
		if (!jsonType.isInstance(raw)) {
			// A number given for a Name yields, for example, "/Modules[0]/Name: expected a string,
			// found 5".
			String expected = jsonType == JSONObject.class ? "an object" : jsonType == JSONArray.class ? "a list" : "a " + jsonType.getSimpleName().toLowerCase();
			throw error(path, "expected " + expected + ", found " + raw);
		}
		return raw;
	}

	private static Class<?> rawClass(Type type)
	{
		return type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
	}

	private static Map<String, Field> properties(Class<?> type)
	{
		Map<String, Field> fields = new HashMap<>();
		// Walks from the class up to Object; putIfAbsent lets a subclass field win over a
		// superclass field annotated with the same name.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				ModelProperty property = field.getAnnotation(ModelProperty.class);
				if (property != null) {
					field.setAccessible(true);
					fields.putIfAbsent(property.name(), field);
				}
			}
		}
		return fields;
	}

	private static void set(Field field, Object target, Object value)
	{
		try {
			field.set(target, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static IOException error(String path, String message)
	{
		return new IOException((path.isEmpty() ? "" : path + ": ") + message);
	}

	private class Reference
	{
		private final ModelElement element;
		private final Field field;
		private final String name;
		private final String path;

		Reference(ModelElement element, Field field, String name, String path)
		{
			this.element = element;
			this.field = field;
			this.name = name;
			this.path = path;
		}

		void resolve() throws IOException
		{
			// Matches exact qualified names only: "Order" does not find "Shop.Order".
			ModelElement target = named.get(name);
			if (target == null) {
				throw error(path, "nothing in the model is named '" + name + "'");
			}
			// The target must fit the field's declared class, so naming a microflow where an
			// entity is expected fails.
			if (!field.getType().isInstance(target)) {
				throw error(path, "'" + name + "' is no " + field.getType().getSimpleName());
			}
			set(field, element, target);
		}
	}
}
