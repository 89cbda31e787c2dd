/*
 * Works out which objects of a parameter's meta object a user may pick in a report, by building
 * one XPath query from the meta object name and the object constraints that apply to the user's
 * roles. checkRights builds that query once and caches it together with the hasRight and
 * hasFullRight flags. getPossibleObjects, hasRightOnParameter and getObjectIdRequest each call it
 * first and then reuse the cached query. hasRight() and hasFullRight() only read the flags, so
 * both report false until checkRights has run.
 */
package com.dravivo.webui.reporting.generation.parametersecurity;

import com.dravivo.basis.component.InternalCore;
import com.dravivo.basis.connectionbus.data.DataColumnSchema;
import com.dravivo.basis.connectionbus.data.DataTable;
import com.dravivo.basis.connectionbus.requests.ResultType;
import com.dravivo.basis.connectionbus.requests.RetrievalSchema;
import com.dravivo.basis.connectionbus.requests.types.XPathTextGetRequest;
import com.dravivo.core.CoreException;
import com.dravivo.logging.ILogManager;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataRow;
import com.dravivo.systemwideinterfaces.connectionbus.data.IDataTable;
import com.dravivo.systemwideinterfaces.connectionbus.requests.ISortExpression;
import com.dravivo.systemwideinterfaces.connectionbus.requests.types.IXPathTextGetRequest;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoIdentifier;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.meta.IMetaEnumValue;
import com.dravivo.systemwideinterfaces.core.meta.IMetaPrimitive;
import com.dravivo.webui.reporting.register.ParameterConstraint;
import com.dravivo.webui.reporting.register.ParameterInfo;
import com.dravivo.webui.reporting.register.ParameterObjectConstraint;
import com.dravivo.webui.reporting.register.Report;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ObjectSecurity extends ParameterSecurity {
	private final IContext context;
	private final Report report;
	/**
	 * XPath text built by getXPathQuery; stays null when the parameter has no meta object name.
	 */
	private String query;
	/**
	 * Set by the first checkRights call so the query is built only once per instance.
	 */
	private boolean hasChecked;
	private boolean hasRight;
	/**
	 * True when no constraint narrowed the query; it is written only inside getXPathQuery.
	 */
	private boolean hasFullRight;
	private final InternalCore core;
	private final ILogManager logManager;

	public ObjectSecurity(IContext context, InternalCore core, ParameterInfo parameterInfo, Set<String> userRoleNames,
			Report report, ILogManager logManager) {
		super(parameterInfo, userRoleNames);
		this.context = context;
		this.core = core;
		this.report = report;
		this.logManager = logManager;
	}

	public void checkRights() {
		if (!hasChecked) {
			// A null or empty meta object name leaves hasRight false and query null, yet
			// hasChecked still becomes true, so later calls do not retry.
			if (parameterInfo.getMetaObjectName() != null && !parameterInfo.getMetaObjectName().equals("")) {
				query = this.getXPathQuery().toString();
				hasRight = true;
			}
			hasChecked = true;
		}
	}

	public List<List<String>> getPossibleObjects() throws CoreException {
		// Stays null, not empty, when there is no right, no primitive name configured for this
		// parameter, no result columns, or no column of that name.
		List<List<String>> objects = null;
		checkRights();
		if (hasRight) {
			String objectParameterPrimitiveNamesToShow = report
					.getObjectParameterPrimitiveNamesToShow(parameterInfo.getName());
			if (objectParameterPrimitiveNamesToShow != null) {
				XPathTextGetRequest request = core.createXPathTextGetRequest();
				request.setQuery(query);
				request.setResultType(ResultType.RAW);
				RetrievalSchema schema = core.createRetrievalSchema();
				request.setRetrievalSchema(schema);
				request.setSecurityDisabled(true);
				schema.setAssociationDepth(-1);

				// Sorts ascending by the same primitive whose value becomes each object's caption.
				schema.addSortExpression(objectParameterPrimitiveNamesToShow, ISortExpression.SortDirection.ASC);

				DataTable resultSet = core.retrieveOQLDataTable(context, request);
				if (resultSet.getSchema().getColumnCount() > 0) {
					DataColumnSchema idCol = resultSet.getSchema().getColumnSchema(objectParameterPrimitiveNamesToShow);
					if (idCol != null) {
						int colIndex = idCol.getIndex();
						objects = new ArrayList<List<String>>();
						IMetaPrimitive metaPrimitive = idCol.getMetaPrimitive();
						IMetaPrimitive.PrimitiveType primitiveType = metaPrimitive == null ? null : metaPrimitive.getType();
						// For enum columns the raw identifier is replaced below by its translated
						// caption.
						boolean isEnum = primitiveType != null && primitiveType.equals(IMetaPrimitive.PrimitiveType.Enum);
						Iterator<? extends IDataRow> it = resultSet.iterator();
						while (it.hasNext()) {
							IDataRow row = it.next();
							Object value = row.getValue(context, colIndex);
							// Rows whose shown value is null are skipped, so such objects are not
							// offered at all.
							if (value != null) {
								if (isEnum) {
									// When no enum value matches, the raw value itself is used as
									// the i18n key.
									String i18nKey = getEnumI18NCaptionKey(metaPrimitive, value.toString());
									value = core.getInternationalizedString(context, i18nKey);
								}
								// the first column holds the object id
								IDravivoIdentifier id = (IDravivoIdentifier) row.getValue(context, 0);
								List<String> objectRow = new ArrayList<String>(2);
								// Each entry is an id and caption pair; an id of 42 with caption
								// "North" gives ["42", "North"].
								objectRow.add(id.toLong() + "");
								objectRow.add(value.toString());
								objects.add(objectRow);
							}
						}
					}
				}
			}
		}
		return objects;
	}

	public boolean hasRightOnParameter(long parameterId) throws UserException {
		checkRights();
		// Narrows the cached query to one id and selects that id; with query "//Order[a]" and id
		// 42 the text becomes "//Order[a][id=42]/id", and any returned row counts as a right.
		StringBuilder newQuery = new StringBuilder(query);
		newQuery.append("[id=");
		newQuery.append(parameterId);
		newQuery.append("]/id");

		XPathTextGetRequest request = core.createXPathTextGetRequest();
		request.setQuery(newQuery.toString());
		request.setResultType(ResultType.RAW);
		RetrievalSchema schema = core.createRetrievalSchema();
		request.setRetrievalSchema(schema);
		request.setSecurityDisabled(true);
		schema.setAssociationDepth(-1);
		IDataTable dataTable = core.retrieveOQLDataTable(context, request);
		return dataTable.getRowCount() > 0;
	}

	public IXPathTextGetRequest getObjectIdRequest() {
		checkRights();

		// Only the query text is set; result type and retrieval schema are left to whoever runs
		// the returned request.
		StringBuilder newQuery = new StringBuilder(query);
		newQuery.append("/id");

		IXPathTextGetRequest request = core.createXPathTextGetRequest();
		request.setQuery(newQuery.toString());
		return request;
	}

	private StringBuilder getXPathQuery() {
		StringBuilder xpathConstraint = null;
		if (parameterInfo.getConstraints() != null) {
			// Applicable fragments are appended as they are, so each must carry its own brackets;
			// fragments "[a]" and "[b]" on meta object Order give "//Order[a][b]".
			for (ParameterConstraint ect : parameterInfo.getConstraints()) {
				if (ect.shouldBeApplied(userRoleNames)) {
					if (ect instanceof ParameterObjectConstraint) {
						ParameterObjectConstraint oct = (ParameterObjectConstraint) ect;
						if (xpathConstraint == null) {
							xpathConstraint = new StringBuilder();
						}
						xpathConstraint.append(oct.getXPathConstraint());
					} else {
						// An applicable constraint of any other kind is rejected with an unchecked
						// exception, which propagates out of checkRights.
						throw new DravivoRuntimeException("Invalid constraint for object parameter type: " + ect);
					}
				}
			}
			// check if an additional constraint was applied given the
			// user roles, provide full access otherwise
			if (xpathConstraint == null) {
				hasFullRight = true;
			}
		} else {
			// no constraints, so user has full access
			hasFullRight = true;
		}
		StringBuilder xpath = new StringBuilder();
		xpath.append("//");
		xpath.append(parameterInfo.getMetaObjectName());
		if (xpathConstraint != null) {
			xpath.append(xpathConstraint);
		}
		return xpath;
	}

	/**
	 * Returns the caption key of the enum value whose identifier equals the raw value; a null
	 * value, no enum values or no match returns the raw value unchanged.
	 */
	private String getEnumI18NCaptionKey(IMetaPrimitive primitive, String enumValue) {
		if (enumValue == null || primitive.getEnumValues() == null) {
			return enumValue;
		}
		Iterator<? extends IMetaEnumValue> i = primitive.getEnumValues().iterator();
		while (i.hasNext()) {
			IMetaEnumValue enumValue_ = i.next();
			if (enumValue.equals(enumValue_.getIdentifier())) {
				return enumValue_.getI18NCaptionKey();
			}
		}
		return enumValue;
	}

	/**
	 * 
	 * @return true if no constraint limits the user's access on the parameter
	 */
	public boolean hasFullRight() {
		return hasFullRight;
	}

	public boolean hasRight() {
		return hasRight;
	}

}
