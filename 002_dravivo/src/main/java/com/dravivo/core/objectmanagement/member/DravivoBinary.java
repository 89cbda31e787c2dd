/*
 * Object member whose value is binary content read as an InputStream, with its length given apart.
 */
package com.dravivo.core.objectmanagement.member;

import com.dravivo.systemwideinterfaces.core.IDravivoObjectMember;

import java.io.InputStream;

public interface DravivoBinary extends IDravivoObjectMember<InputStream> {
    long getLength();
}
