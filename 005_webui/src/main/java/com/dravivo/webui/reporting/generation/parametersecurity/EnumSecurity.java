/*
 * Lists the enum values of a parameter that the session's roles may use. getPossibleEnumInfos
 * keeps each entry of the parameter's enum role map whose role set passes hasRight and for which
 * an EnumConstant is found. getPossibleEnumStringMap pairs each kept key with its caption,
 * translated through the core. getPossibleEnumKeys returns only the keys.
 */
package com.dravivo.webui.reporting.generation.parametersecurity;

import com.dravivo.core.internal.ICore;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.webui.reporting.EnumConstant;
import com.dravivo.webui.reporting.register.ParameterInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnumSecurity extends ParameterSecurity {
    private final ICore core;
	private final IContext context;

	public EnumSecurity(IContext context, ICore core, ParameterInfo parameterInfo, Set<String> userRoleNames) {
		super(parameterInfo, userRoleNames);
		this.core = core;
		this.context = context;
	}

    private HashMap<String, EnumConstant> getPossibleEnumInfos() {
        // LinkedHashMap keeps the role map's iteration order. Entries are keyed by the constant's
        // key, so two constants with the same key collapse into one.
        HashMap<String, EnumConstant> values = new LinkedHashMap<>();
        
        Map<String, Set<String>> map = this.parameterInfo.getEnumValueUserRoleNames();
        // A null role map gives an empty result, so no enum value is permitted.
        if (map != null) {
        	for (Map.Entry<String, Set<String>> enumRole : map.entrySet()) {
        		String key = enumRole.getKey();
        		if (this.hasRight(enumRole.getValue(), this.userRoleNames)) {
        			EnumConstant info = this.parameterInfo.getEnumParameterInfo(key);
        			if (info != null) {
        				values.put(info.getKey(), info);
        			}
        		}
        	}
        }
        
        return values;
    }
    
    /**
     * Returns a list in which each entry consists of two strings indicating the key of the enum value and the value
     */
    public List<List<String>> getPossibleEnumStringMap() {
        HashMap<String, EnumConstant> valueMap = getPossibleEnumInfos();
        List<List<String>> values = new ArrayList<>(valueMap.size());
        
        for (EnumConstant enumConst : valueMap.values()) {
        	List<String> stringConstant = new ArrayList<>(2);
        	stringConstant.add(enumConst.getKey());
        	// The caption key is translated with no format arguments for the context's language.
        	stringConstant.add(this.core.getInternationalizedString(this.context, enumConst.getCaptionKey(), new Object[0]));
        	values.add(stringConstant);
        }
        
        return values;
    }

    /**
     * Returns the keys of the enum parameter info
     */
    public List<String> getPossibleEnumKeys() {
    	HashMap<String, EnumConstant> valueMap = getPossibleEnumInfos();
        List<String> values = new ArrayList<>(valueMap.size());
        
        for (EnumConstant enumConst : valueMap.values()) {
        	values.add(enumConst.getKey());
        }
        
        return values;
    }
}
