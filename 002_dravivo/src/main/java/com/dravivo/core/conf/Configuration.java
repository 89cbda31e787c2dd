package com.dravivo.core.conf;

import java.io.File;

public interface Configuration {
    boolean enablePersistentSessions();

    File getTempPath();
}
