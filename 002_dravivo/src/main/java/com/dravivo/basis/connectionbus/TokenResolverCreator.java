/*
 * Creates a TokenResolver from a given context.
 */
package com.dravivo.basis.connectionbus;

import com.dravivo.systemwideinterfaces.core.IContext;

public interface TokenResolverCreator {
    TokenResolver create(IContext context);
}
