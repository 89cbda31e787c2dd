/*
 * Runtime options from the ModelSettings object of the model file, each keeping its default when
 * its key is absent: multiple sessions per user allowed, optimistic locking off, decimals rounded
 * half up.
 */
package com.dravivo.model.projects;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelElementImpl;
import com.dravivo.modelstorage.ModelProperty;

import java.math.RoundingMode;
import java.util.UUID;

public class ModelSettings extends ModelElementImpl
{
	@ModelProperty(name = "AllowUserMultipleSessions")
	private boolean allowUserMultipleSessions = true;
	@ModelProperty(name = "EnableDataStorageOptimisticLocking")
	private boolean enableDataStorageOptimisticLocking = false;
	/**
	 * Given by exact constant name, such as "HALF_EVEN"; any other text fails the load.
	 */
	@ModelProperty(name = "DecimalRoundingMode")
	private RoundingMode decimalRoundingMode = RoundingMode.HALF_UP;

	public ModelSettings(UUID id, ModelElement container)
	{
		super(id, container);
	}

	public boolean getAllowUserMultipleSessions()
	{
		return allowUserMultipleSessions;
	}

	public boolean enableDataStorageOptimisticLocking()
	{
		return enableDataStorageOptimisticLocking;
	}

	public RoundingMode getDecimalRoundingMode()
	{
		return decimalRoundingMode;
	}
}
