/*
 * Object member holding a BigDecimal, which can also give its value as a string for a given
 * context.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.math.BigDecimal;

public interface DravivoDecimal extends IDravivoObjectMember<BigDecimal> {
    String parseValueToString(IContext context);
}
