/*
 * Builder for a microflow call: add parameters by name, then run it in a context to get a result
 * of type R.
 */
package com.dravivo.core.actionmanagement;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface MicroflowCallBuilder<R> {
    MicroflowCallBuilder<R> withParam(String name, Object value);

    R execute(IContext context);
}
