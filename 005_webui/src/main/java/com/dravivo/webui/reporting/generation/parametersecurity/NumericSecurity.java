/*
 * Derives the numeric ranges a parameter permits for the session's roles. getPossibleNumericValues
 * builds BigDecimal ranges from the applying ParameterNumericConstraint entries.
 * getPossibleNumericInfo reshapes them into a map holding the parameter's isRange flag under
 * "isRange" and string begin/end pairs under "values".
 */
package com.dravivo.webui.reporting.generation.parametersecurity;

import com.dravivo.systemwideinterfaces.DravivoRuntimeException;
import com.dravivo.webui.reporting.internal.DataRange;
import com.dravivo.webui.reporting.register.ParameterConstraint;
import com.dravivo.webui.reporting.register.ParameterInfo;
import com.dravivo.webui.reporting.register.ParameterNumericConstraint;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class NumericSecurity extends ParameterSecurity {

	public NumericSecurity(ParameterInfo parameterInfo, Set<String> userRoleNames) {
		super(parameterInfo, userRoleNames);
	}

    public HashMap<String, Object> getPossibleNumericInfo() {
        // LinkedHashMap keeps "isRange" ahead of "values" when the map is iterated.
        HashMap<String, Object> info = new LinkedHashMap<>();
        info.put("isRange", this.parameterInfo.isRange());
        
        List<List<String>> values = new ArrayList<>();
        for (DataRange<?> range : getPossibleNumericValues())
        {
            List<String> value = new ArrayList<>();
            // A bound whose mustApplyBegin or mustApplyEnd is false is written as null instead of
            // text.
            value.add((range.mustApplyBegin() == true) ? ((BigDecimal)range.getBegin()).toString() : null);
            value.add((range.mustApplyEnd() == true) ? ((BigDecimal)range.getEnd()).toString() : null);
            values.add(value);
        }
        info.put("values", values);
        
        return info;
    }

    /**
     * Builds one range per constraint that applies to the session's roles, so an empty list
     * permits no value. Without constraints, the one range is unbounded. A constraint of any
     * other type throws a DravivoRuntimeException.
     */
    public List<DataRange<BigDecimal>> getPossibleNumericValues() {
        List<DataRange<BigDecimal>> result = new ArrayList<>();
        if (this.parameterInfo.getConstraints() == null) {
            result.add(new DataRange<BigDecimal>(null, null));
            return result;
        }
        
        for (ParameterConstraint constraint : this.parameterInfo.getConstraints()) {
        	if (constraint.shouldBeApplied(this.userRoleNames)) {
		        if (!(constraint instanceof ParameterNumericConstraint)) {
		            throw new DravivoRuntimeException("Invalid constraint for numeric parameter type: " + constraint);
		        }
		        ParameterNumericConstraint numericConstraint = (ParameterNumericConstraint)constraint;
		        // Begin and end are copied from the constraint as they are, without being checked
		        // or reordered.
		        result.add(new DataRange<BigDecimal>(numericConstraint.getBegin(), numericConstraint.getEnd()));
        	}
        }
        return result;
    }

}
