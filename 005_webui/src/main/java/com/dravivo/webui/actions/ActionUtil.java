package com.dravivo.webui.actions;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.conf.Configuration;
import com.dravivo.model.images.ModelImage;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.thirdparty.org.json.JSONArray;
import com.dravivo.webui.internal.WebUI;
import com.dravivo.webui.requesthandling.ClientContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import scala.collection.immutable.ListMap$;
import scala.jdk.javaapi.CollectionConverters;

/**
 * Conversions between the client's JSON requests and results and the runtime's values.
 */
public class ActionUtil {

	/**
	 * The result of a client action as the request handler sends it, in the map's order.
	 */
	public static scala.collection.immutable.Map<String, Object> toScalaResult1(Map<String, Object> result) {
		return ListMap$.MODULE$.from(CollectionConverters.asScala(result));
	}

	/**
	 * The result of a microflow as the client gets it: an object as its id, a list element by
	 * element, any other value as it is.
	 */
	public static Object handleActionResult(ClientContext context, Object result, WebUI webUI) {
		if (result instanceof IDravivoObject) {
			return String.valueOf(((IDravivoObject) result).getId().toLong());
		}
		if (result instanceof List) {
			List<Object> values = new ArrayList<>();
			for (Object value : (List<?>) result) {
				values.add(handleActionResult(context, value, webUI));
			}
			return values;
		}
		return result;
	}

	/**
	 * The client's sort order, pairs of member and direction ("asc" or "desc") of the object type,
	 * in order of priority.
	 */
	public static Map<String, String> buildSortMap(InternalCore core, String objectType, JSONArray sort) {
		Map<String, String> sortMap = new LinkedHashMap<>();
		for (int i = 0; i < sort.length(); i++) {
			JSONArray sortSet = sort.getJSONArray(i);
			sortMap.put(sortSet.getString(0), sortSet.getString(1));
		}
		return sortMap;
	}

	/**
	 * The entity an XPath query such as //Module.Entity[...] retrieves.
	 */
	public static String getObjectType(String xpath) {
		String path = xpath.startsWith("//") ? xpath.substring(2) : xpath;
		int end = 0;
		while (end < path.length() && path.charAt(end) != '[' && path.charAt(end) != '/') {
			end++;
		}
		return path.substring(0, end).trim();
	}

	public static List<?> convertJSONArray(JSONArray array) {
		return new ArrayList<>(array.toCollection());
	}

	/**
	 * The path under which the client loads an image of the model, such as img/Module$Image.png;
	 * null for an image the model does not have.
	 */
	public static String getImagePath(Configuration configuration, ComponentModelStore store, String image) {
		ModelImage modelImage = store.getImages().get(image);
		if (modelImage == null) {
			return null;
		}
		return "img/" + image.replace('.', '$') + "." + modelImage.getFormat();
	}
}
