package com.dravivo.basis.component;

import com.dravivo.basis.actionmanagement.MicroflowCallBuilderImpl;
import com.dravivo.core.internal.ICore;

/**
 * Provisional: the core as the object layer calls it.
 */
public interface InternalCore extends ICore {
	@Override
	<R> MicroflowCallBuilderImpl<R> microflowCall(String microflowName);
}
