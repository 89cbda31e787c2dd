package com.dravivo.connectionbus;

/**
 * Provisional (issue 7, for the connection bus's owner to replace; the first-commit
 * 001_dravivo/src/main/java/.../ConnectionBusImpl.java is still out of the build): the version the
 * schema synchronization records.
 */
public class ConnectionBusImpl {
    public static final Version VERSION = Version.parse("4.2");
}
