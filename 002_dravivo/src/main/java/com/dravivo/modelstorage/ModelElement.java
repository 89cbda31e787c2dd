/*
 * Gives every model element an id and its containing element.
 */
package com.dravivo.modelstorage;

import java.util.UUID;

public interface ModelElement
{
	UUID getId();

	ModelElement getContainer();
}
