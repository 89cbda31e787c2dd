package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.Serializable;

/**
 * The value holder of one attribute or association of a DravivoObject, with its state and the
 * current session's access to it.
 */
public interface DravivoObjectMember<T> extends IDravivoObjectMember<T>, Serializable, Cloneable {

	void setParentObject(DravivoObject mxObject);

	LocalComponent getComponent();

	void setReadAccess(IContext context, boolean value);

	void overrideReadAccess(IContext context, boolean value);

	void setWriteAccess(IContext context, boolean value);

	void overrideWriteAccess(IContext context, boolean value);

	boolean hasWriteAccess(IContext context);

	void setInitialValue(T value);

	void setValue(IContext context, T value);

	void setValue(IContext context, T value, boolean validate);

	/**
	 * The member's value for its string form; "" or null is no value where the type allows.
	 */
	Object getValueFromString(String value);

	void parseValueFromString(IContext context, String value);

	void parseValueFromString(IContext context, String value, boolean validate);

	String parseValueToString(IContext context);

	void parseInitialValueFromString(String value);

	String toString(IContext context);

	void setVirtual(boolean virtual);

	String getVirtualCaller();

	void setVirtualCaller(String virtualActionName);

	void setOriginalValue();

	T getOriginalValue(IContext context);

	MemberState getState();

	void setState(MemberState state);

	void setMemberValueState(MemberValueState memberValueState);

	DravivoObjectMember<T> clone() throws CloneNotSupportedException;

	void rollback(Context context);
}
