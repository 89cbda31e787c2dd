/*
 * Collects the parameters of one microflow call and runs it through the MicroflowEngine,
 * optionally inside a transaction that the builder starts and ends itself.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.core.actionmanagement.MicroflowCallBuilder;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.util.HashMap;
import java.util.Map;

import scala.jdk.javaapi.CollectionConverters;

public class MicroflowCallBuilderImpl<R> implements MicroflowCallBuilder<R> {
	private final MicroflowEngine engine;
	private final String name;
	private final Map<String, Object> parameters = new HashMap<>();
	private boolean inTransaction;

	public MicroflowCallBuilderImpl(MicroflowEngine engine, String name) {
		this.engine = engine;
		this.name = name;
	}

	@Override
	public MicroflowCallBuilderImpl<R> withParam(String name, Object value) {
		// A second value for the same name replaces the first.
		parameters.put(name, value);
		return this;
	}

	public MicroflowCallBuilderImpl<R> withParams(scala.collection.Map<String, ?> parameters) {
		// The entries are copied into this builder's map, and names already set are overwritten.
		this.parameters.putAll(CollectionConverters.asJava(parameters));
		return this;
	}

	/**
	 * Runs the microflow in a transaction of the context, unless the context has one already; the
	 * transaction it started is committed when the microflow ends, or rolled back when it fails.
	 */
	public MicroflowCallBuilderImpl<R> inTransaction(boolean inTransaction) {
		this.inTransaction = inTransaction;
		return this;
	}

	@SuppressWarnings("unchecked")
	@Override
	public R execute(IContext context) {
		// The flag alone is not enough: the context must also be a Context whose startTransaction
		// returns true; any other IContext runs without transaction handling.
		boolean started = inTransaction && context instanceof Context && ((Context) context).startTransaction();
		boolean done = false;
		try {
			R result = (R) engine.execute(context, name, parameters);
			// Set only after the engine returns, so any exception leaves it false and the
			// transaction is rolled back.
			done = true;
			return result;
		} finally {
			if (started) {
				try {
					// The nested finally lets the context's own endTransaction run even when
					// commit or rollback throws.
					engine.endTransaction(context, done);
				} finally {
					((Context) context).endTransaction();
				}
			}
		}
	}
}
