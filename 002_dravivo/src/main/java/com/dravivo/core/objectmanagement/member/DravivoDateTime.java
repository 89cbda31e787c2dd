/*
 * Object member holding a Date, with a flag from shouldLocalize for whether it is localized.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.util.Date;

public interface DravivoDateTime extends IDravivoObjectMember<Date> {
    boolean shouldLocalize();
}
