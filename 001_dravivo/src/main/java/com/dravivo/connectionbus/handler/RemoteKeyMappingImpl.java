package com.dravivo.connectionbus.handler;

import com.dravivo.basis.connectionbus.handler.RemoteKeyMapping;
import com.dravivo.connectionbus.ConnectionBusImpl;
import com.dravivo.datastorage.model.Model;

/**
 * The key mapping of remote entities over the model the connection bus runs with.
 */
public class RemoteKeyMappingImpl implements RemoteKeyMapping {
	private final ConnectionBusImpl connectionBus;
	private final Model model;

	public RemoteKeyMappingImpl(ConnectionBusImpl connectionBus, Model model) {
		this.connectionBus = connectionBus;
		this.model = model;
	}
}
