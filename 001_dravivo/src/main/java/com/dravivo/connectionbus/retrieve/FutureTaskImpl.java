/*
 * FutureTask that reports its completion to the LimitedExecutor that owns it.
 */
package com.dravivo.connectionbus.retrieve;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class FutureTaskImpl<V> extends FutureTask<V>
{
	private LimitedExecutor executor;

	public FutureTaskImpl(LimitedExecutor executor, Callable<V> callable)
	{
		super(callable);
		this.executor = executor;
	}

	@Override
	protected void done()
	{
		// FutureTask calls done() once on completion, failure or cancellation; the executor is
		// told before the base hook runs.
		executor.isDone();
		super.done();
	}
}
