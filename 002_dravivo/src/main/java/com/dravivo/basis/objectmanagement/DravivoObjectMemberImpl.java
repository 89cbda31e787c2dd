/*
 * Represents one named member of a data object: its current value, the value before pending
 * changes, change-tracking states and lazily resolved read/write permissions. Every read and write
 * first checks access. A sudo context passes at once; otherwise the permissions are fetched once
 * per parent object under a lock on that object, with special rules for user members and role
 * objects. A virtual member stores nothing: getValue runs its named action with the parent object
 * as input. setParentObject must be called before any access check, because those checks
 * dereference the parent; setOriginalValue commits changes and rollback restores them.
 */
package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.action.Context;
import com.dravivo.basis.actionmanagement.MicroflowCallBuilderImpl;
import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.core.objectmanagement.SecurityRuntimeException;
import com.dravivo.model.security.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Set;

public abstract class DravivoObjectMemberImpl<T> implements DravivoObjectMember<T>
{
    private static final long serialVersionUID = -191223711399876502L;

    // parent object. Not to be saved
    private transient DravivoObject mxObject;

    // default constructor params and their getters
    private final String name; // this is actually final
    /**
     * state records whether the value differs from the last commit, while memberValueState records
     * whether the value counts as present, where null or an empty string is NOT_SET.
     */
    private IDravivoObjectMember.MemberState state = IDravivoObjectMember.MemberState.UNCHANGED;
    private IDravivoObjectMember.MemberValueState memberValueState = IDravivoObjectMember.MemberValueState.NOT_SET;
    private boolean isVirtual = false;
    private String virtualActionName;

    // the value as currently accessible
    protected T value;

    // the value as it was before the current changes
    protected T originalValue;

    // read/write access
    Boolean hasReadAccess = null;
    /**
     * A null flag means access is not yet resolved: the set methods accept only a first
     * assignment, and hasReadAccess/hasWriteAccess trigger retrieval while the read flag is null.
     */
    Boolean hasWriteAccess = null;

    public DravivoObjectMemberImpl(String name)
    {
        this(name, false, null);
    }

    /**
     * virtualActionName is stored only for virtual members, so a non-virtual member ignores that
     * argument.
     */
    public DravivoObjectMemberImpl(String name, boolean virtual, String virtualActionName)
    {
        this.name = name;
        if (virtual)
        {
            if (virtualActionName == null)
                throw new IllegalArgumentException("The action for the virtual primitive '" + name + "' should not be null");
            // setVirtual also forces the states to SET and UNCHANGED, since a virtual member
            // always has a computed value.
            this.setVirtual(virtual);
            setVirtualCaller(virtualActionName);
        }
    }

    public DravivoObjectMemberImpl(IMetaPrimitive primitive)
    {
        this(primitive.getName(), primitive.isVirtual(), primitive.getVirtualActionName());
    }

    /**
     * The field is transient, so after Java deserialization it is null until this is called again.
     */
    @Override
    public void setParentObject(DravivoObject mxObject)
    {
        this.mxObject = mxObject;
    }

    @Override
    final public void setReadAccess(IContext context, boolean value)
    {
        if (hasReadAccess != null)
            throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");

        overrideReadAccess(context, value);
    }

    @Override
    final public void overrideReadAccess(IContext context, boolean value)
    {
        // The rules are tried in order. Members of a user object listed in allUserMembers and all
        // members of System.UserRole objects get computed access, and the passed value is ignored
        // for them.
        if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name))
            hasReadAccess = getUserMemberReadAccess(context);
        else if (mxObject.getType().equals("System.UserRole"))
            hasReadAccess = getUserRoleMemberReadAccess(context);
        else
            hasReadAccess = value;
    }

    /**
     * When the project is not at CHECKEVERYTHING, everything is readable. Otherwise access needs
     * either manager rights plus a name in userManagerReadAccess, or the object being the
     * session's own user plus a name in selfReadAccess.
     */
    private boolean getUserMemberReadAccess(IContext context)
    {
        if (mxObject.getComponent().projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING)
            return true;

        if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerReadAccess.contains(name))
            return true;

        // A null id never matches, so only the manager rule can grant access in that case.
        if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUserId()))
            if (UserPermissions.selfReadAccess.contains(name))
                return true;

        return false;
    }

    private boolean getUserRoleMemberReadAccess(IContext context)
    {
        if (mxObject.getComponent().projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING)
            return true;

        // A sudo clone is used so reading Name passes the sudo shortcut instead of the access
        // check that is still being settled.
        String userRoleName = (String) mxObject.getValue(context.createSudoClone(), "Name");
        // Only Name and Description are readable, and only for roles the session holds or may
        // grant; every other role member stays hidden.
        if (context.getSession().getUserRolesNames().contains(userRoleName) || context.getSession().getGrantableRoleNames().contains(userRoleName))
        {
            if (name.equals("Name") || name.equals("Description"))
                return true;
        }

        return false;
    }

    @Override
    final public void setWriteAccess(IContext context, boolean value)
    {
        // Same one-time rule as setReadAccess.
        if (hasWriteAccess != null)
            throw new SecurityRuntimeException("Changing Object Member access control is not allowed.");

        overrideWriteAccess(context, value);
    }

    @Override
    final public void overrideWriteAccess(IContext context, boolean value)
    {
        // Unlike read access, there is no special case for System.UserRole here, so role members
        // take the passed value.
        if (mxObject.getMetaObject().isUser() && UserPermissions.allUserMembers.contains(name))
            hasWriteAccess = getUserMemberWriteAccess(context);
        else
            hasWriteAccess = value;
    }

    /**
     * This mirrors getUserMemberReadAccess, using the manager and self write lists.
     */
    private boolean getUserMemberWriteAccess(IContext context)
    {
        if (mxObject.getComponent().projectStore().getSecurity().getSecurityLevel() != ModelSecurityLevel.CHECKEVERYTHING)
            return true;

        if (mxObject.isManageableByCurrentUser(context) && UserPermissions.userManagerWriteAccess.contains(name))
            return true;

        if (mxObject.getId() != null && mxObject.getId().equals(context.getSession().getUserId()))
            if (UserPermissions.selfWriteAccess.contains(name))
                return true;

        return false;
    }

    /**
     * Throws SecurityRuntimeException instead of returning false, so callers can treat a normal
     * return as granted.
     */
    public void checkReadAccess(IContext context)
    {
        if (!this.hasReadAccess(context))
            throw new SecurityRuntimeException("Read access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
    }

    public void checkWriteAccess(IContext context)
    {
        if (!this.hasWriteAccess(context))
            throw new SecurityRuntimeException("Write access denied for member '" + name + "' of object '" + mxObject.getType() + "'");
    }

    @Override
    public LocalComponent getComponent()
    {
        return mxObject.getComponent();
    }

    private void checkAccessRetrieved(IContext context) {
        // Locking on the parent means several members of one object resolve access once. Only the
        // read flag decides whether retrieval runs; the write flag is expected to be filled by the
        // same retrieval.
        synchronized (mxObject)
        {
            if (hasReadAccess == null)
                getComponent().schemeManager().retrieveAndSetObjectAccess(context, mxObject);
        }
    }

    @Override
    public boolean hasReadAccess(IContext context)
    {
        // A null context is not sudo, so it goes on to retrieval with null.
        if (context != null && context.isSudo())
            return true;
        checkAccessRetrieved(context);
        return hasReadAccess;
    }

    @Override
    public boolean hasWriteAccess(IContext context)
    {
        if (context != null && context.isSudo())
            return true;
        checkAccessRetrieved(context);
        return hasWriteAccess;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T getValue(IContext context)
    {
        // Read access is checked before the virtual branch, so a member without access never runs
        // its action.
        checkReadAccess(context);
        if (this.isVirtual())
        {
            // setVirtualCaller can clear the action after construction, hence this check at call
            // time.
            if (getVirtualCaller() == null)
                throw new CoreRuntimeException("The action for the virtual primitive '" + name + "' should not be null");

            try
            {
                Set<String> inputParams = getComponent().core().getInputParameters(virtualActionName).keySet();
                MicroflowCallBuilderImpl call = getComponent().core().microflowCall(virtualActionName);
                // Only the first key of the input-parameter map receives the parent object; with
                // several parameters, which one that is depends on the map's iteration order. An
                // action without parameters is called bare.
                if (!inputParams.isEmpty())
                    call = call.withParam(inputParams.iterator().next(), mxObject);
                return (T) call.execute(context);
            }
            catch (Exception e)
            {
                // Any failure, including one from execute, is wrapped, so callers see only
                // CoreRuntimeException.
                throw new CoreRuntimeException("An error occurred while executing the action '" + virtualActionName + "'", e);
            }
        }
        return this.value;
    }

    @Override
    public void setInitialValue(T value)
    {
        this.value = value;
        this.originalValue = value;
        
        // The empty-string test only ever matches String members; for other types any non-null
        // value is SET.
        memberValueState = (value == null || "".equals(value)) ? IDravivoObjectMember.MemberValueState.NOT_SET : IDravivoObjectMember.MemberValueState.SET;
    }

    @Override
    public void setValue(IContext context, T value)
    {
        setValue(context, value, true);
    }

    @Override
    public void setValue(IContext context, T value, boolean validate)
    {
        // Write access, the virtual rejection and validation all run before assignment, so any
        // failure leaves value and states untouched.
        checkBeforeSetValue(context, value, validate);
        this.value = value;
        // Example: setting "" marks the member NOT_SET and CHANGED, even when the original was
        // also "".
        updateMemberStates(value != null && !"".equals(value));
    }
    
    protected void checkBeforeSetValue(IContext context, T value, boolean validate)
    {
        checkWriteAccess(context);
        if (isVirtual())
            throw new CoreRuntimeException("A virtual primitive cannot be assigned a value, as it represents an action");
        if (validate)
            new DataValidationUtil(mxObject.getComponent()).validateObjectMember(context, mxObject, this, () -> value);
    }
    
    protected void updateMemberStates(boolean valueSet)
    {
        if (valueSet)
            memberValueState = IDravivoObjectMember.MemberValueState.SET;
        else
            memberValueState = IDravivoObjectMember.MemberValueState.NOT_SET;
        
        // CHANGED is set on every write, even when the new value equals originalValue.
        this.state = IDravivoObjectMember.MemberState.CHANGED;
    }

    @Override
    public void parseValueFromString(IContext context, String value)
    {
        parseValueFromString(context, value, true);
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void parseValueFromString(IContext context, String value, boolean validate)
    {
        // The parsed value goes through the normal write path, with access checks and optional
        // validation.
        setValue(context, (T) getValueFromString(value), validate);
    }

    @Override
    public String parseValueToString(IContext context)
    {
        Object value = getValue(context);
        // Null becomes "", so callers cannot tell a null value from an empty string.
        return value != null ? value.toString() : "";
    }

    @Override
    public void parseInitialValueFromString(String value)
    {
        // The base class refuses this; subclasses that support string initial values must override
        // it.
        throw new UnsupportedOperationException("Setting an initial value (" + value
                + ") for member of type " + this.getClass().getSimpleName() + " is not supported");
    }

    @Override
    public String toString()
    {
        return "DravivoObjectMember";
    }

    @Override
    public String toString(IContext context)
    {
        String valueClass = "?";
        if (value != null)
            valueClass = value.getClass().toString();
        // Going through getValue means this needs read access, and for a virtual member it runs
        // the action.
        String stringValue = parseValueToString(context);
        return this.getClass() + "<" + valueClass + ">:: " + stringValue;
    }

    @Override
    final public boolean isVirtual()
    {
        return isVirtual;
    }

    @Override
    final public void setVirtual(boolean virtual)
    {
        this.isVirtual = virtual;
        // Clearing the flag leaves both states as they are.
        if (virtual)
        {
            this.memberValueState = IDravivoObjectMember.MemberValueState.SET;
            this.state = IDravivoObjectMember.MemberState.UNCHANGED;
        }
    }

    @Override
    final public String getVirtualCaller()
    {
        return virtualActionName;
    }

    @Override
    public void setVirtualCaller(String virtualActionName)
    {
        this.virtualActionName = virtualActionName;
    }

    @Override
    public void setOriginalValue()
    {
        // This is the commit point: later rollbacks return to the value captured here.
        this.originalValue = this.value;
        this.state = IDravivoObjectMember.MemberState.UNCHANGED;
    }

    @Override
    public T getOriginalValue(IContext context)
    {
        checkReadAccess(context);
        return originalValue;
    }

    @Override
    final public IDravivoObjectMember.MemberState getState()
    {
        return state;
    }

    @Override
    final public IDravivoObjectMember.MemberValueState getMemberValueState(IContext context)
    {
        checkReadAccess(context);
        return memberValueState;
    }

    @Override
    public void setState(IDravivoObjectMember.MemberState state)
    {
        this.state = state;
    }

    @Override
    public void setMemberValueState(IDravivoObjectMember.MemberValueState memberValueState)
    {
        this.memberValueState = memberValueState;
    }

    @Override
    public String getName()
    {
        return name;
    }

    protected final DravivoObject getMxObject()
    {
        return mxObject;
    }

    /**
     * Equality covers value, state and access flags but not originalValue, memberValueState or the
     * parent, so it changes as the member is written; hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DravivoObjectMemberImpl<?> that = (DravivoObjectMemberImpl<?>) o;

        if (isVirtual != that.isVirtual) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (state != that.state) return false;
        if (virtualActionName != null ? !virtualActionName.equals(that.virtualActionName) : that.virtualActionName != null)
            return false;
        if (value != null ? !value.equals(that.value) : that.value != null) return false;
        if (hasReadAccess != null ? !hasReadAccess.equals(that.hasReadAccess) : that.hasReadAccess != null)
            return false;
        return hasWriteAccess != null ? hasWriteAccess.equals(that.hasWriteAccess) : that.hasWriteAccess == null;

    }

    @Override
    public int hashCode()
    {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (state != null ? state.hashCode() : 0);
        result = 31 * result + (isVirtual ? 1 : 0);
        result = 31 * result + (virtualActionName != null ? virtualActionName.hashCode() : 0);
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (hasReadAccess != null ? hasReadAccess.hashCode() : 0);
        result = 31 * result + (hasWriteAccess != null ? hasWriteAccess.hashCode() : 0);
        return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public DravivoObjectMemberImpl<T> clone() throws CloneNotSupportedException
    {
        // This is Object.clone, a field-by-field copy, so the clone shares the parent, value and
        // originalValue references.
        return (DravivoObjectMemberImpl<T>) super.clone();
    }

    @Override
    public void rollback(Context context)
    {
        // Rollback still needs write access and fails on virtual members, but it skips validation.
        // setValue marks the member CHANGED, so the next line resets it, while memberValueState is
        // recomputed from the restored value.
        setValue(context, getOriginalValue(context), false);
        this.state = IDravivoObjectMember.MemberState.UNCHANGED;
    }
}
