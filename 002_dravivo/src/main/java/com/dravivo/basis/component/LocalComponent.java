package com.dravivo.basis.component;

import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.modelstorage.ProjectModelStore;

/**
 * Provisional: the members the object layer calls; the runtime core holds the real component.
 */
public interface LocalComponent {
	InternalCore core();

	ProjectModelStore projectStore();

	SchemeManager schemeManager();
}
