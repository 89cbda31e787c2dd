package com.dravivo.basis.conf;

import com.dravivo.configuration.ConfigParam;
import com.dravivo.configuration.ConfigTypes;
import com.dravivo.configuration.ConfigurationRegistry;

import java.io.File;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

import scala.collection.immutable.Map$;

/**
 * The runtime's paths: the runtime directory of the installation (MX_INSTALL_PATH) and the
 * resources directory of the project (MX_PROJECT_PATH); a system property of either name wins over
 * the environment variable. Its settings are read from the settings file when asked for:
 * PersistentSessions (default true), TempPath (default data/tmp in the working directory),
 * UploadedFilesPath (the file store's directory, default data/files in the working directory),
 * PerformDeleteFromStorage (default true), AdminUserRoleName (default Administrator),
 * GuestUserRoleName (default Guest), EnableGuestLogin (default false), ClientQueryTimeout (seconds,
 * default none) and CSVExportBatchSize (default 1000).
 */
@Component(service = Configuration.class)
public class Configuration implements com.dravivo.core.conf.Configuration, MxRuntimeConfiguration {
	private ConfigurationRegistry configurationRegistry;

	@Reference
	public void setConfigurationRegistry(ConfigurationRegistry configurationRegistry) {
		this.configurationRegistry = configurationRegistry;
	}

	public File getRuntimePath() {
		return new File(path("MX_INSTALL_PATH"), "runtime");
	}

	public File getResourcesPath() {
		return new File(path("MX_PROJECT_PATH"), "resources");
	}

	@Override
	public boolean enablePersistentSessions() {
		return (Boolean) setting("PersistentSessions", ConfigTypes.BooleanType$.MODULE$, true);
	}

	@Override
	public File getTempPath() {
		return (File) setting("TempPath", ConfigTypes.FileType$.MODULE$, new File(configurationRegistry.basePath(), "data/tmp"));
	}

	/**
	 * The directory the contents of file documents are stored in.
	 */
	public File getUploadedFilesPath() {
		return (File) setting("UploadedFilesPath", ConfigTypes.FileType$.MODULE$, new File(configurationRegistry.basePath(), "data/files"));
	}

	@Override
	public boolean performDeleteFromStorage() {
		return (Boolean) setting("PerformDeleteFromStorage", ConfigTypes.BooleanType$.MODULE$, true);
	}

	/**
	 * The user role of the project's administrator.
	 */
	public String getAdminUserRoleName() {
		return (String) setting("AdminUserRoleName", ConfigTypes.StringType$.MODULE$, "Administrator");
	}

	/**
	 * The user role of anonymous users.
	 */
	public String getGuestUserRoleName() {
		return (String) setting("GuestUserRoleName", ConfigTypes.StringType$.MODULE$, "Guest");
	}

	@Override
	public boolean getEnableGuestLogin() {
		return (Boolean) setting("EnableGuestLogin", ConfigTypes.BooleanType$.MODULE$, false);
	}

	@Override
	public Integer getClientQueryTimeout() {
		return (Integer) setting("ClientQueryTimeout", ConfigTypes.IntType$.MODULE$, null);
	}

	/**
	 * The number of rows a CSV export retrieves at a time.
	 */
	public long getCSVExportBatchSize() {
		return (Long) setting("CSVExportBatchSize", ConfigTypes.LongType$.MODULE$, 1000L);
	}

	private Object setting(String name, ConfigTypes.ConfigType type, Object defaultValue) {
		return configurationRegistry.value(new ConfigParam(name, type, Map$.MODULE$.empty())).getOrElse(() -> defaultValue);
	}

	private static String path(String name) {
		return System.getProperty(name, System.getenv(name));
	}
}
