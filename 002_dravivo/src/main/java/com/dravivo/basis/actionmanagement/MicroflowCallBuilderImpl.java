package com.dravivo.basis.actionmanagement;

import com.dravivo.core.actionmanagement.MicroflowCallBuilder;

/**
 * Provisional: the microflow call builder the core hands out.
 */
public abstract class MicroflowCallBuilderImpl<R> implements MicroflowCallBuilder<R> {
	@Override
	public abstract MicroflowCallBuilderImpl<R> withParam(String name, Object value);
}
