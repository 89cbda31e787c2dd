/*
 * Holds the identifier of the single object a reference association points at; the member is named
 * after the association, not built from a primitive. A value is set through the inherited
 * setValue. When a log node was given and tracing is on, the new id is then logged with the target
 * entity. Text becomes an identifier of this member's component.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.core.objectmanagement.member.DravivoObjectReference;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

/**
 * The id of the one object a reference association points at from this object.
 */
public class DravivoObjectReferenceImpl extends DravivoObjectMemberImpl<IDravivoIdentifier> implements DravivoObjectReference {
	private static final long serialVersionUID = 1L;

	/**
	 * May be null, which setValue checks before tracing. Being transient, it is also null in a
	 * deserialized copy.
	 */
	private final transient ILogNode logNode;
	private final String referredObjectType;
	private final boolean ownerBoth;

	public DravivoObjectReferenceImpl(ILogNode logNode, String name, String referredObjectType, boolean ownerBoth) {
		super(name);
		this.logNode = logNode;
		this.referredObjectType = referredObjectType;
		this.ownerBoth = ownerBoth;
	}

	/**
	 * The entity the association points at.
	 */
	public String getReferredObjectType() {
		return referredObjectType;
	}

	/**
	 * Whether both ends of the association hold it.
	 */
	public boolean isOwnerBoth() {
		return ownerBoth;
	}

	@Override
	public void setValue(IContext context, IDravivoIdentifier value, boolean validate) {
		super.setValue(context, value, validate);
		if (logNode != null && logNode.isTraceEnabled()) {
			logNode.trace("Reference '" + getName() + "' to " + referredObjectType + " set to " + value);
		}
	}

	@Override
	public IDravivoIdentifier getValueFromString(String value) {
		// null or "" gives no reference; other text goes unchanged to DravivoIdentifier together
		// with this member's component.
		return value == null || value.isEmpty() ? null : new DravivoIdentifier(getComponent(), value);
	}
}
