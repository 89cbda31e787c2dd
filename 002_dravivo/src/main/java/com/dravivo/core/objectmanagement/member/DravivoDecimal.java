package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IContext;
import java.math.BigDecimal;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoDecimal extends IDravivoObjectMember<BigDecimal> {
    String parseValueToString(IContext context);
}
