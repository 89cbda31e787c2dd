package com.dravivo.util.classloading;

/**
 * Runs a piece of code with the context class loader of the current thread set to another class's
 * loader, as libraries that look up their resources through it need.
 */
public abstract class Runner<T> {

	protected abstract T execute();

	public T doRunUsingClassLoaderOf(Class<?> type) {
		Thread thread = Thread.currentThread();
		ClassLoader previous = thread.getContextClassLoader();
		thread.setContextClassLoader(type.getClassLoader());
		try {
			return execute();
		} finally {
			thread.setContextClassLoader(previous);
		}
	}
}
