package com.dravivo.core.objectmanagement.member;

import java.io.InputStream;
import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

public interface DravivoBinary extends IDravivoObjectMember<InputStream> {
    long getLength();
}
