/*
 * Describes one attribute of a meta object, with its type, length, default, virtual flag,
 * enumeration and parent set through setters after construction. hasMetaDataAccess decides whether
 * a context may see the attribute's metadata. It combines a sudo bypass, fixed name lists for
 * System.User attributes and open access for System.UserRole attributes; for any other attribute
 * it uses the role names collected by addAllowedMetaDataRoles. The project model store passed to
 * the constructor is used only to tell whether a session can grant a system-administrator role.
 */
package com.dravivo.basis.objectmanagement.meta.metamodel;

import com.dravivo.basis.conf.UserPermissions;
import com.dravivo.model.security.ModelUserRole;
import com.dravivo.modelstorage.ProjectModelStore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class MetaPrimitive implements IMetaPrimitive {

    private MetaObject metaObject;

    private String name;

    private PrimitiveType type;

    private int length;

    boolean isVirtual;

    private ValueType valueType;

    private String virtualActionName;

    private String defaultValue;

    private IMetaEnumeration enumeration;

    /**
     * Role names allowed to see this attribute's metadata; the set only grows, and duplicate names
     * collapse because it is a set.
     */
    private final Set<String> allowedMetaDataRoles = new HashSet<>();

    private boolean localizeDate;

    private UUID modelGUID;

    private final ProjectModelStore projectStore;

    public MetaPrimitive(ProjectModelStore projectStore) {
        this.projectStore = projectStore;
    }

    public final String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public final boolean isVirtual() {
        return isVirtual;
    }

    public final ValueType getValueType() {
        return valueType;
    }

    @Override
    public final int getLength() {
        return length;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final MetaObject getParent() {
        return metaObject;
    }

    @Override
    public PrimitiveType getType() {
        return type;
    }

    public final void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public final void setVirtual(boolean isVirtual) {
        this.isVirtual = isVirtual;
    }

    public final void setValueType(ValueType valueType) {
        this.valueType = valueType;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final void setParent(MetaObject metaObject) {
        this.metaObject = metaObject;

    }

    public final void setType(PrimitiveType type) {
        this.type = type;
    }

    @Override
    public final String getVirtualActionName() {
        return virtualActionName;
    }

    public final void setVirtualActionName(String virtualActionName) {
        this.virtualActionName = virtualActionName;
    }

    @Override
    public final boolean shouldLocalizeDate() {
        return localizeDate;
    }

    public final void setLocalizeDate(boolean localizeDate) {
        this.localizeDate = localizeDate;
    }

    /**
     * Reads through the enumeration given to setEnumeration; before that the field is null and
     * this throws NullPointerException.
     */
    @Override
    public final Collection<IMetaEnumValue> getEnumValues() {
        return enumeration.getEnumValues().values();
    }

    public final void setEnumeration(IMetaEnumeration enumeration) {
        this.enumeration = enumeration;
    }

    @Override
    public final IMetaEnumeration getEnumeration() {
        return enumeration;
    }

    public final void addAllowedMetaDataRoles(Collection<String> roles) {
        this.allowedMetaDataRoles.addAll(roles);
    }

    /**
     * Checks run in order and the first match decides: sudo always passes, System.User attributes
     * pass only by name through the UserPermissions lists, System.UserRole attributes always pass,
     * and anything else needs a shared role name. The parent must be set, since its name is read
     * right after the sudo check.
     */
    public final boolean hasMetaDataAccess(IContext context) {
        if (context.isSudo()) {
            return true;
        }

        if (metaObject.getName().equals("System.User")) {
            // The admin list counts only when the session can grant a system-administrator role,
            // while a name in the other-roles list passes for any session.
            if (currentSessionHasSystemAdminRole(context) && UserPermissions.adminRoleMetaDataAccess.contains(name)) {
                return true;
            }
            if (UserPermissions.otherRolesMetaDataAccess.contains(name)) {
                return true;
            }
            return false;
        }

        if (metaObject.getName().equals("System.UserRole")) {
            return true;
        }

        // True when the two sets share at least one name: allowed {Admin, Editor} with session
        // roles {Viewer, Editor} gives true, and an empty allowed set always gives false.
        return !Collections.disjoint(allowedMetaDataRoles, context.getSession().getUserRolesNames());
    }

    /**
     * Each grantable role name of the session is looked up in the store's role map, so every such
     * name must be a key there; the first role flagged as system administrator returns true.
     */
    private boolean currentSessionHasSystemAdminRole(IContext context) {
        Map<String, ModelUserRole> userRoles = projectStore.getUserRoles();
        for (String userRole : context.getSession().getGrantableRoleNames()) {
            if (userRoles.get(userRole).getIsSystemAdministrator()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Long, Integer and Decimal count as numeric; isDecimal narrows that to Decimal alone.
     */
    public boolean isNumeric() {
        return (type == PrimitiveType.Long || type == PrimitiveType.Integer) || this.isDecimal();
    }

    @Override
    public boolean isDecimal() {
        return type == PrimitiveType.Decimal;
    }

    /**
     * Null parts are left out, so a bare instance prints [MetaPrimitive:] and a full one prints
     * e.g. [MetaPrimitive: name=Age type=Integer parent=Person].
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append("[MetaPrimitive:");
        if (name != null) {
            s.append(" name=").append(name);
        }
        if (type != null) {
            s.append(" type=").append(type.name());
        }
        if (metaObject != null) {
            s.append(" parent=").append(metaObject.getName());
        }
        s.append("]");
        return s.toString();
    }

    public void setModelGUID(UUID modelGUID) {
        this.modelGUID = modelGUID;
    }

    public UUID getModelGUID() {
        return modelGUID;
    }
}
