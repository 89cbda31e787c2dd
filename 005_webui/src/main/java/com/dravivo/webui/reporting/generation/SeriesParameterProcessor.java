/*
 * Turns raw report parameter input into typed filter values and refuses any value the session's
 * roles may not use. getTypedParameterValues walks the declared parameters. A supplied value goes
 * through getTypedParameter: object parameters are checked with ObjectSecurity, and primitives are
 * converted by getTypedValue and then checked against getAllowedValues. A parameter without input
 * gets getDefaultParameterValue instead. getAllowedValues picks the Numeric, DateTime, Enum or
 * Boolean helper by primitive type and returns either ranges or plain values. Each refusal is a
 * Security UserException whose text comes from getSecurityMessage.
 */
package com.dravivo.webui.reporting.generation;

import com.google.common.collect.Lists;
import com.dravivo.basis.action.Context;
import com.dravivo.basis.component.InternalCore;
import com.dravivo.logging.ILogManager;
import com.dravivo.systemwideinterfaces.core.UserException;
import com.dravivo.systemwideinterfaces.core.UserException.ExceptionCategory;
import com.dravivo.webui.reporting.generation.parametersecurity.BooleanSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.DateTimeSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.EnumSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.NumericSecurity;
import com.dravivo.webui.reporting.generation.parametersecurity.ObjectSecurity;
import com.dravivo.webui.reporting.internal.DataRange;
import com.dravivo.webui.reporting.register.ParameterInfo;
import com.dravivo.webui.reporting.register.Report;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.math.NumberUtils;

public class SeriesParameterProcessor {
	private final Context context;
	private final Report report;
	private final InternalCore core;
	private final ILogManager logManager;
	
	public SeriesParameterProcessor(Context context, InternalCore core, Report report, ILogManager logManager) {
		this.context = context;
		this.report = report;
		this.core = core;
		this.logManager = logManager;
	}
	
	/**
	 * Returns typed parameter values based on declared parameter value instances
	 * @param parameterInfoList
	 * @return map of parameters that have a value that can be filtered upon
	 * @throws UserException
	 */
	public Map<String, ParameterValueInstance> getTypedParameterValues(Collection<ParameterInfo> parameterInfoList, Map<String, ? extends Object> parameterMap) throws UserException {
    	// Returns null rather than an empty map when nothing is declared, so callers must handle
    	// null as well as an empty map.
    	if (parameterInfoList == null || parameterInfoList.size() == 0) {
    		return null;
    	}
        Map<String, ParameterValueInstance> filterParameters = new HashMap<>();
    	// Read once and reused for the role check of every parameter in the loop.
    	Set<String> userRoleNames = context.getSession().getUserRolesNames();
    	
        for (ParameterInfo parameterInfo : parameterInfoList) {
        	// A parameter the roles cannot access aborts the whole call, even when the request
        	// does not mention it.
        	if (!parameterInfo.hasUserRoleAccess(userRoleNames)) {
        		throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), null));
        	}
        	String parameterName = parameterInfo.getName();
	        Object parameterValue;
	        // The test is containsKey, so a key mapped to null still goes through
	        // getTypedParameter and not through the default.
	        if (parameterMap.containsKey(parameterName)) {
	        	parameterValue = getTypedParameter(parameterInfo, parameterMap.get(parameterName));
	        }
	        else {
	        	parameterValue = getDefaultParameterValue(parameterInfo);
	        }
        	
	        // A null value means no filtering, so the parameter is left out. For example, a
	        // primitive parameter with empty-value role access and no input gets null from
	        // getDefaultParameterValue.
	        if (parameterValue != null) {
	            filterParameters.put(parameterName, new ParameterValueInstance(parameterInfo, parameterValue));
	        }
        }
        return filterParameters;
    }
	
    /**
     * Returns a value that can be used to filter upon. Checks the parameter value against the registration
     * @param parameterInfo
     * @param input
     * @return typed parameter Object, or List of typed parameter values
     * @throws UserException when the user has no right on the parameter, or the user supplied a value that is not permitted
     */
    private Object getTypedParameter(ParameterInfo parameterInfo, Object input) {
        if (parameterInfo.getPrimitiveType() == null) {
        	Set<String> userRoleNames = context.getSession().getUserRolesNames();

        	// Without a meta object name the input is returned unchanged and no rights are
        	// checked.
        	if (parameterInfo.getMetaObjectName() != null) {
        		long objectGuid = 0;
        		// Numbers and numeric strings become a guid. A Number is truncated by longValue.
        		// Only a guid above zero is turned into an identifier and checked against the
        		// object rights. Any other value requires full rights on the object.
        		if (input instanceof Number) {
        			objectGuid = ((Number)input).longValue(); 
        		}
        		else if (input instanceof String) {
        			String inputValue = (String)input;
	        		if (NumberUtils.isCreatable(inputValue)) {
	        			objectGuid = NumberUtils.createNumber(inputValue).longValue();
	        		}
        		}
        		// A guid of zero or below, including non-numeric strings such as "abc" or negative
        		// numbers like "-5", falls to the full-rights check.
        		if (objectGuid > 0) {
        			// The returned value becomes the core identifier, not the raw number or
        			// string.
        			input = core.createDravivoIdentifier(objectGuid);
		        	if (!new ObjectSecurity(context, core, parameterInfo, userRoleNames, report, logManager).hasRightOnParameter(objectGuid)) {
		        		throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), String.valueOf(input)));
		            }
        		}
        		else {
        			ObjectSecurity os = new ObjectSecurity(context, core, parameterInfo, userRoleNames, report, logManager);
        			os.checkRights();
        			if (!os.hasFullRight()) {
        				throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), null));
        			}
        		}
        	}
            return input;
        }
        else {
        	//primitive, can be list
        	if (input instanceof List) {
        		return getTypedListParameter(parameterInfo, (List<Object>) input);
        	}
        	else {
                Object value = getTypedValue(parameterInfo, input);
                filterTypedPrimitiveParameter(parameterInfo, value);
                return value;
        	}
        }
    }
    

    private void filterTypedPrimitiveParameter(ParameterInfo parameterInfo, Object value)
    {
        // getAllowedValues gives null for unhandled primitive types. A null or empty list permits
        // nothing, so any value is refused.
        List<?> permittedValues = getAllowedValues(parameterInfo);
        if (permittedValues == null || permittedValues.size() == 0) {
        	throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), String.valueOf(value)));
        }
        //allowed values are either DataRange objects or specific values
        if (permittedValues.get(0) instanceof DataRange) {
            boolean isValid = false;
            for (DataRange<?> permittedRange : (List<DataRange<?>>)permittedValues) {
            	// The value is accepted as soon as any one range contains it.
            	if (permittedRange.contains(value)) {
            		isValid = true;
            		break;
            	}
            }
            if (isValid == false) {
            	throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), String.valueOf(value)));
            }
        }
        else {
	    	// Matching relies on equals. getTypedValue turns "true" into Boolean true, so it
	    	// matches BooleanSecurity's entries, while Enum input is passed through unchanged and
	    	// must equal a key string.
	    	if (!permittedValues.contains(value)) {
	    		throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), String.valueOf(value)));
	    	}
        }
    }

    private DataRange<?> getTypedListParameter(ParameterInfo parameterInfo, List<Object> value) {
    	// Both bounds are typed separately, and the whole requested range must fit inside a single
    	// allowed range.
    	DataRange<?> requested = new DataRange<>(getTypedValue(parameterInfo, value.get(0)), getTypedValue(parameterInfo, value.get(1)));
    	List<?> ranges = getAllowedValues(parameterInfo);
    	boolean isValid = false;
    	for (DataRange<?> range : (List<DataRange<?>>)ranges) {
    		if (range.contains(requested)) {
    			isValid = true;
    			break;
    		}
    	}
    	if (isValid == false) {
        	throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), null));
    	}
    	return requested;
    }

    private Object getDefaultParameterValue(ParameterInfo parameterInfo) {
    	Set<String> userRoleNames = context.getSession().getUserRolesNames();

    	if (parameterInfo.getPrimitiveType() == null) {
            ObjectSecurity os = new ObjectSecurity(context, core, parameterInfo, userRoleNames, report, logManager);
            os.checkRights();
            // Without any right the method falls through to the exception after this block.
            if (os.hasRight()) {
            	if (!os.hasFullRight()) {
	    			// With partial rights, the default filter is the object id request that
	    			// ObjectSecurity supplies.
	    			Object value = os.getObjectIdRequest();
	    			if (parameterInfo.hasEmptyValueUserRoleAccess(userRoleNames)) {
	    				// With empty-value access as well, a two-element list of that id and null
	    				// is returned.
	    				return Lists.newArrayList(value, null);
	    			}
	    			return value;
            	}
            	else {
	            	//has right on all parameters, thus no filtering needs to be applied
	            	return null;
            	}
            }
            throw new UserException(ExceptionCategory.Security, getSecurityMessage(parameterInfo.getName(), null));
        }
        else {
        	// For primitives, empty-value access means no default filter at all.
        	if (parameterInfo.hasEmptyValueUserRoleAccess(userRoleNames)) {
        		return null;
        	}
        	
	    	// Otherwise the permitted ranges or values themselves become the default filter, and
	    	// this list may be empty.
	    	List<?> ranges = getAllowedValues(parameterInfo);
			return ranges;
        }
    }
    
    private Object getTypedValue(ParameterInfo parameterInfo, Object object) {
        // Only reached for primitive parameters, because a switch on a null type would throw.
        switch (parameterInfo.getPrimitiveType())
        {
            case DateTime:
                if (object instanceof String) {
                    // Strings are read as a count of milliseconds, and non-numeric text throws
                    // NumberFormatException.
                    return new Date(Long.parseLong((String)object));
                }
                if (object instanceof Number) {
                    return new Date(((Number)object).longValue());
                }
                return object;
            case Enum:
            	return object;
            case Integer:
            case Decimal:
                // Expects a String or null; "12.50" becomes BigDecimal 12.50 with its scale kept,
                // so Integer parameters are BigDecimal too.
                String stringValue = (String)object;
                return (stringValue == null)
                    ? null 
                    : new BigDecimal(stringValue);
            case Boolean:
                if (object instanceof String) {
                	// Anything other than "true", ignoring case, parses to false.
                	return Boolean.parseBoolean((String)object);
                }
                return object;
            default:
                return object;
        }
    }
    
    /**
     * Handles parameter restrictions. Returns list of DataRange<T>, or List of T, with T the result data type.
     * @param parameterInfo
     * @return list of allowed values on the parameter
     */
    private List<?> getAllowedValues(ParameterInfo parameterInfo) {
    	Set<String> userRoleNames = context.getSession().getUserRolesNames();
        switch (parameterInfo.getPrimitiveType())
        {
            case Integer:
            case Decimal:
                return new NumericSecurity(parameterInfo, userRoleNames).getPossibleNumericValues();
            case DateTime:
                return new DateTimeSecurity(context, parameterInfo, userRoleNames, logManager).getPossibleDateTimeValues();
            case Enum:
            	return new EnumSecurity(context, core, parameterInfo, userRoleNames).getPossibleEnumKeys();
            case Boolean:
            	return new BooleanSecurity(parameterInfo, userRoleNames).getPossibleBooleanValues();
            // Returning null here makes filterTypedPrimitiveParameter refuse every value.
            default:
                return null;
        }
    }

    private String getSecurityMessage(String name, String value) {
    	// The value is added only when known; object and range refusals pass null and name just
    	// the parameter.
    	StringBuilder sb = new StringBuilder("The report cannot be generated because the user does not have sufficient rights to access parameter ")
    		.append(name);
    	if (value != null) {
    		sb.append(" with value ").append(value);
    	}
    	return sb.toString();
    }
    
}
