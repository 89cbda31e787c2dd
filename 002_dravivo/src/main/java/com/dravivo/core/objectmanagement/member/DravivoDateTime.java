package com.dravivo.core.objectmanagement.member;

import java.util.Date;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoDateTime extends IDravivoObjectMember<Date> {
    boolean shouldLocalize();
}
