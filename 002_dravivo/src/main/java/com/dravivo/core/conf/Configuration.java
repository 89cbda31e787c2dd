package com.dravivo.core.conf;

import java.io.File;

public interface Configuration {
    boolean enablePersistentSessions();

    File getTempPath();

    boolean getEnableGuestLogin();

    /**
     * Seconds a query of a client request may run, or null for no limit.
     */
    Integer getClientQueryTimeout();
}
