/*
 * An interface with no members, usable only as a type marker.
 */
package com.dravivo.basis.connectionbus.handler;

public interface RemoteKeyMapping {
}
