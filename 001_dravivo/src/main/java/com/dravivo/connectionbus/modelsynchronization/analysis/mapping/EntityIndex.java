/*
 * Collects the indexed columns of one named index on an entity. Entries are keyed by the GUID of
 * the indexed column, so adding a second entry for the same column replaces the first while
 * keeping its original position. Lookups return a Scala Option instead of null. toString prints
 * the header fields followed by each attribute's own block, one indent level deeper.
 */
package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import com.dravivo.connectionbus.modelsynchronization.renderers.ddlrenderers.WhiteSpaceUtil;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import scala.Option;

/**
 * A simple wrapper around a list of {@link IndexAttribute} with a name and an {@link Entity}.
 *
 */
public class EntityIndex {

	private final UUID guid;
	private final Entity entity;
	private final String name;
	/**
	 * LinkedHashMap keeps insertion order, so getAttributes and toString list columns in the order
	 * they were added.
	 */
	private Map<UUID, IndexAttribute> attributesByAttributeGuid = new LinkedHashMap<UUID, IndexAttribute>();
	
	public EntityIndex(UUID guid, Entity entity, String name) {
		this.guid = guid;
		this.entity = entity;
		this.name = name;
	}
	
	public UUID getGuid() {
		return guid;
	}
	
	public Entity getEntity() {
		return entity;
	}
	
	public UUID getEntityGuid() {
		return entity.guid();
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * A live view of the map values; later addAttribute calls show up in a collection already
	 * returned.
	 */
	public Collection<IndexAttribute> getAttributes() {
		return attributesByAttributeGuid.values();
	}

	public void addAttribute(IndexAttribute indexAttribute) {
		// The key is the GUID of the attribute or association the entry points to, not the entry's
		// index GUID.
		attributesByAttributeGuid.put(indexAttribute.getIndexColumnGuid(), indexAttribute);
	}
	
	/**
	 * Option.apply turns a missing key (a null from the map) into None.
	 */
	public Option<IndexAttribute> getAttribute(UUID attributeGuid) {
		return Option.apply(attributesByAttributeGuid.get(attributeGuid));
	}
	
	@Override
	public String toString() {
		return toString(0);
	}

	public String toString(int ind) {

		StringBuilder result = new StringBuilder();
		
		WhiteSpaceUtil.addTabs(result, ind).append("INDEX");
		
		ind = ind + 1;
		
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("guid: ").append(getGuid());
		WhiteSpaceUtil.addNewLineWithTabs(result, ind).append("name: ").append(getName());
		// Each attribute block starts on its own line and is followed by a newline, so the result
		// ends with a line break.
		WhiteSpaceUtil.addNewLine(result);
		for (IndexAttribute iA : getAttributes()) {
			result.append(iA.toString(ind));
			WhiteSpaceUtil.addNewLine(result);
		}
		
		return result.toString();
	}
}
