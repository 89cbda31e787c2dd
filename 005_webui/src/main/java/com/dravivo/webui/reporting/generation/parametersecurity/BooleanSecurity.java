/*
 * Lists the boolean values the session's roles may pick. true is included when the roles pass
 * hasRight against the parameter's true-value role names, and false likewise for the false-value
 * names. The list therefore holds none, one or both values, with true first.
 * getPossibleBooleanValuesAsString returns the same list as "true" and "false" strings.
 */
package com.dravivo.webui.reporting.generation.parametersecurity;

import com.dravivo.webui.reporting.register.ParameterInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BooleanSecurity extends ParameterSecurity {

	public BooleanSecurity(ParameterInfo parameterInfo, Set<String> userRoleNames) {
		super(parameterInfo, userRoleNames);
	}

    public List<Boolean> getPossibleBooleanValues() {
        List<Boolean> values = new ArrayList<>();
        
    	if (this.hasRight(parameterInfo.getTrueBooleanUserRoleNames(), this.userRoleNames)) {
    		values.add(true);
    	}
    	if (this.hasRight(parameterInfo.getFalseBooleanUserRoleNames(), this.userRoleNames)) {
    		values.add(false);
    	}
    	
    	return values;
    }
    
    public List<String> getPossibleBooleanValuesAsString() {
    	List<Boolean> bools = this.getPossibleBooleanValues();
        List<String> values = new ArrayList<>(bools.size());
    	
        for (Boolean bool : bools) {
        	values.add(bool.toString());
        }
        
        return values;
    }

}
