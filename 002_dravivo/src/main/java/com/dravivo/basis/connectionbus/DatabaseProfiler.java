/*
 * Hooks around a database query: the Future returned on entry is passed back on exit with the
 * context.
 */
package com.dravivo.basis.connectionbus;

import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.concurrent.Future;

public interface DatabaseProfiler {
    Future<?> logEnterDatabase(IContext context, String query);

    void logExitDatabase(IContext context, Future<?> call);
}
