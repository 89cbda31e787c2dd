/*
 * Holds the list of ids a reference set association points at and tracks which ids were added
 * since the list was last marked original. Both value and originalValue start as empty lists.
 * setValue, setInitialValue, setOriginalValue, clone and getValueFromString each build a fresh
 * ArrayList rather than keep the caller's list. setOriginalValue snapshots the current list, and
 * getAddedIds compares the current list against that snapshot.
 */
package com.dravivo.basis.objectmanagement.member;

import com.dravivo.basis.objectmanagement.DravivoIdentifier;
import com.dravivo.basis.objectmanagement.DravivoObjectMemberImpl;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaAssociation;
import com.dravivo.core.objectmanagement.member.DravivoObjectReferenceSet;
import com.dravivo.logging.ILogManager;
import com.dravivo.logging.ILogNode;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The ids of the objects a reference set association points at from this object; an empty list
 * when there are none.
 */
public class DravivoObjectReferenceSetImpl extends DravivoObjectMemberImpl<List<IDravivoIdentifier>> implements DravivoObjectReferenceSet {
	private static final long serialVersionUID = 1L;

	private final transient ILogNode logNode;
	/**
	 * Transient like logNode, so only the names of the association and the target entity survive
	 * serialization.
	 */
	private final transient MetaAssociation association;
	private final String referredObjectType;

	public DravivoObjectReferenceSetImpl(ILogManager logManager, MetaAssociation association, String referredObjectType) {
		super(association.getName());
		this.logNode = logManager.getLogNode("ObjectManagement");
		this.association = association;
		this.referredObjectType = referredObjectType;
		this.value = new ArrayList<>();
		this.originalValue = new ArrayList<>();
	}

	public MetaAssociation getAssociation() {
		return association;
	}

	public String getReferredObjectType() {
		return referredObjectType;
	}

	/**
	 * The ids in the set that were not in it when it was last stored.
	 */
	@Override
	public Set<IDravivoIdentifier> getAddedIds() {
		// Keeps the current list's order and drops duplicates. Removed ids are not reported.
		Set<IDravivoIdentifier> added = new LinkedHashSet<>(value);
		// For example, value [3, 5, 5] and original [5] give {3}.
		added.removeAll(originalValue);
		return added;
	}

	/**
	 * A null list counts as an empty one.
	 */
	@Override
	public void setValue(IContext context, List<IDravivoIdentifier> value, boolean validate) {
		// Hands the base class a copy, so later edits to the caller's list do not change this
		// member.
		super.setValue(context, value == null ? new ArrayList<>() : new ArrayList<>(value), validate);
		if (logNode.isTraceEnabled()) {
			logNode.trace("Reference set '" + getName() + "' to " + referredObjectType + " set to " + this.value);
		}
	}

	@Override
	public void setInitialValue(List<IDravivoIdentifier> value) {
		super.setInitialValue(value == null ? new ArrayList<>() : new ArrayList<>(value));
	}

	@Override
	public void setOriginalValue() {
		super.setOriginalValue();
		// Gives the snapshot a list of its own, so it never shares a list with value and
		// getAddedIds keeps comparing against the stored state.
		this.originalValue = new ArrayList<>(value);
	}

	/**
	 * The decimal ids separated by commas.
	 */
	@Override
	public List<IDravivoIdentifier> getValueFromString(String value) {
		List<IDravivoIdentifier> ids = new ArrayList<>();
		if (value != null && !value.isEmpty()) {
			// Pieces are passed untrimmed, so "1, 2" passes " 2". split drops trailing empty
			// pieces, so "1,2," still gives two ids.
			for (String id : value.split(",")) {
				ids.add(new DravivoIdentifier(getComponent(), id));
			}
		}
		return ids;
	}

	/**
	 * The copy has lists of its own.
	 */
	@Override
	public DravivoObjectReferenceSetImpl clone() throws CloneNotSupportedException {
		DravivoObjectReferenceSetImpl copy = (DravivoObjectReferenceSetImpl) super.clone();
		// New lists are assigned after super.clone, so edits to the copy's lists do not reach this
		// member's.
		copy.value = new ArrayList<>(value);
		copy.originalValue = new ArrayList<>(originalValue);
		return copy;
	}
}
