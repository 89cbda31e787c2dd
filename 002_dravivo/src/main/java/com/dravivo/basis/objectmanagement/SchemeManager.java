package com.dravivo.basis.objectmanagement;

import com.dravivo.basis.component.LocalComponent;
import com.dravivo.basis.connectionbus.data.DataRow;
import com.dravivo.basis.connectionbus.data.DataTableSchema;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObject;
import com.dravivo.basis.objectmanagement.meta.metamodel.MetaObjectAccess;
import com.dravivo.core.CoreException;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumeration;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the scheme of the loaded model, hands out new objects from its templates and works out a
 * session's access to an object's members.
 */
public class SchemeManager {

	private final LocalComponent component;
	private final SchemeFactory schemeFactory;
	private volatile Scheme scheme;

	public SchemeManager(LocalComponent component, SchemeFactory schemeFactory) {
		this.component = component;
		this.schemeFactory = schemeFactory;
	}

	/**
	 * Builds the scheme from the project model; to be called once the model is loaded.
	 */
	public void initialize() {
		scheme = schemeFactory.create(component);
	}

	public Scheme getScheme() {
		return scheme;
	}

	public MetaObject getMetaObject(String name) {
		return scheme.getMetaObjects().get(name);
	}

	/**
	 * The meta object with the given entity id.
	 */
	public MetaObject getMetaObject(short id) {
		for (MetaObject metaObject : scheme.getMetaObjects().values()) {
			if (metaObject.getId() == id) {
				return metaObject;
			}
		}
		throw new CoreRuntimeException("No entity has id " + id);
	}

	public IMetaEnumeration getEnumeration(String name) {
		IMetaEnumeration enumeration = scheme.getEnumerations().get(name);
		if (enumeration == null) {
			throw new CoreRuntimeException("Enumeration '" + name + "' does not exist");
		}
		return enumeration;
	}

	/**
	 * A new object of the entity, with the members and default values of its template and no id.
	 */
	public DravivoObject getInstance(IContext context, String objectType) {
		DravivoObject template = scheme.getObjects().get(objectType);
		if (template == null) {
			throw new CoreRuntimeException("Entity '" + objectType + "' does not exist");
		}
		return ((DravivoObjectImpl) template).copy();
	}

	/**
	 * The stored object a raw data row holds: the id of its primary key column, of the row's
	 * entity, with the values of the row's columns that are attributes of the entity as its
	 * unchanged stored values.
	 */
	public DravivoObject getInstance(IContext context, DataRow row) throws CoreException {
		DataTableSchema schema = row.getSchema();
		Number key = row.getPrimaryKeyValue();
		if (key == null) {
			throw new CoreException("A data row without primary key holds no object");
		}
		IDravivoIdentifier id = new DravivoIdentifier(key.longValue(), row.entityName());
		DravivoObjectImpl object = (DravivoObjectImpl) getInstance(context, id.getObjectType());
		object.setId(id);
		IContext sudo = context.createSudoClone();
		for (int i = 0; i < schema.getColumnCount(); i++) {
			String name = schema.getColumnSchema(i).getName();
			Object value = row.getValue(context, i);
			if (!schema.getColumnSchema(i).isPrimaryKey() && !(value instanceof IDataTable)
					&& object.getMetaObject().getMetaPrimitive(name) != null) {
				object.<DravivoObjectMember<Object>>getMember(sudo, name).setInitialValue(value);
			}
		}
		return object;
	}

	/**
	 * Sets read and write access on every member of the object for the context's session: a
	 * member may be read (written) when an access rule of the session's roles gives that, either a
	 * rule without XPath constraint or one whose constraint the stored object meets.
	 */
	public void retrieveAndSetObjectAccess(IContext context, DravivoObject object) {
		MetaObject metaObject = object.getMetaObject();
		List<MetaObjectAccess> accesses = new ArrayList<>(metaObject.getMetaObjectAccessesWithoutXPath(context));
		for (MetaObjectAccess access : metaObject.getMetaObjectAccessesWithXPath(context)) {
			if (meetsConstraint(context, object, access.getXpathConstraint())) {
				accesses.add(access);
			}
		}
		for (DravivoObjectMember<?> member : object.getMembers(context).values()) {
			boolean read = false;
			boolean write = false;
			for (MetaObjectAccess access : accesses) {
				read |= access.providesReadAccess(member.getName());
				write |= access.providesWriteAccess(member.getName());
			}
			member.setReadAccess(context, read);
			member.setWriteAccess(context, write);
		}
	}

	/**
	 * Whether the stored object is among the objects of its entity that meet the constraint for the
	 * context's session; an object not stored yet meets none.
	 */
	private boolean meetsConstraint(IContext context, DravivoObject object, String xpathConstraint) {
		if (object.getId() == null) {
			return false;
		}
		return !component.core().createXPathQuery("//" + object.getType() + xpathConstraint + "[id = $id]")
				.setVariable("id", object.getId())
				.execute(context.createSudoClone())
				.isEmpty();
	}
}
