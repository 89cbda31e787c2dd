package com.dravivo.connectionbus.modelsynchronization.analysis.mapping;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The entities of a domain model or of a database, with the database names they map to.
 */
public class MappingModel {

	private final Map<UUID, Entity> entities = new LinkedHashMap<>();

	public Iterable<Entity> getEntities() {
		return entities.values();
	}

	public Entity getEntity(UUID guid) {
		return entities.get(guid);
	}

	public void addEntity(Entity entity) {
		entities.put(entity.guid(), entity);
		entity.model_$eq(this);
	}
}
