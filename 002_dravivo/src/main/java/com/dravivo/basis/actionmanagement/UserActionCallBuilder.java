/*
 * Loads the named class through the project class loader, checks that it is a CoreAction, picks a
 * public constructor that fits the given arguments, constructs the action and runs it through the
 * core's runAction, returning its result. A failure at each of these steps becomes a
 * CoreRuntimeException that names the action.
 */
package com.dravivo.basis.actionmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.actionmanagement.CoreAction;
import com.dravivo.systemwideinterfaces.core.IContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.commons.lang3.ClassUtils;

/**
 * Calls a Java action: a CoreAction class of the project's userlib, named by its class name and
 * constructed with the arguments (the context first, as CoreAction takes it).
 */
public class UserActionCallBuilder {
	private final LocalComponent component;
	private final String name;
	/**
	 * Empty until withParams is called, so by default the no-argument constructor is sought.
	 */
	private Object[] parameters = new Object[0];

	public UserActionCallBuilder(LocalComponent component, String name) {
		this.component = component;
		this.name = name;
	}

	public UserActionCallBuilder withParams(Object... parameters) {
		// The array is kept as given and is not copied.
		this.parameters = parameters;
		return this;
	}

	public Object execute(IContext context) {
		Class<?> actionClass;
		try {
			// Passing true initialises the class, so its static initialisers run at this point.
			actionClass = Class.forName(name, true, component.projectClassLoader());
		} catch (ClassNotFoundException e) {
			throw new CoreRuntimeException("Java action '" + name + "' does not exist", e);
		}
		if (!CoreAction.class.isAssignableFrom(actionClass)) {
			throw new CoreRuntimeException("Java action '" + name + "' is no CoreAction");
		}
		CoreAction<?> action;
		try {
			action = (CoreAction<?>) constructor(actionClass).newInstance(parameters);
		} catch (InvocationTargetException e) {
			// The constructor's own exception is unwrapped so that it becomes the cause.
			throw new CoreRuntimeException("Java action '" + name + "' could not be created", e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new CoreRuntimeException("Java action '" + name + "' could not be created", e);
		}
		return component.core().runAction(action);
	}

	/**
	 * Returns the first public constructor, in reflection's order, whose parameter count equals
	 * the number of arguments and whose every type accepts its argument. Null fits any
	 * non-primitive type. ClassUtils.isAssignable allows unboxing and widening, so a Long fits a
	 * long parameter and an Integer fits one too.
	 */
	private Constructor<?> constructor(Class<?> actionClass) {
		for (Constructor<?> constructor : actionClass.getConstructors()) {
			Class<?>[] types = constructor.getParameterTypes();
			if (types.length != parameters.length) {
				continue;
			}
			boolean fits = true;
			// The loop stops at the first argument that does not fit.
			for (int i = 0; i < types.length && fits; i++) {
				fits = parameters[i] == null ? !types[i].isPrimitive() : ClassUtils.isAssignable(parameters[i].getClass(), types[i]);
			}
			if (fits) {
				return constructor;
			}
		}
		// Reached only when no constructor fits; the message gives the argument count.
		throw new CoreRuntimeException("Java action '" + name + "' has no constructor for " + parameters.length + " arguments of these types");
	}
}
