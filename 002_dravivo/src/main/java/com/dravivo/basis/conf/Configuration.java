package com.dravivo.basis.conf;

import java.io.File;

import org.osgi.service.component.annotations.Component;

/**
 * The runtime's paths: the runtime directory of the installation (MX_INSTALL_PATH) and the
 * resources directory of the project (MX_PROJECT_PATH); a system property of either name wins over
 * the environment variable.
 */
@Component(service = Configuration.class)
public class Configuration {

	public File getRuntimePath() {
		return new File(path("MX_INSTALL_PATH"), "runtime");
	}

	public File getResourcesPath() {
		return new File(path("MX_PROJECT_PATH"), "resources");
	}

	/**
	 * Provisional: the user role that administers users, from the system property AdminUserRoleName.
	 */
	public String getAdminUserRoleName() {
		return System.getProperty("AdminUserRoleName", "Administrator");
	}

	private static String path(String name) {
		return System.getProperty(name, System.getenv(name));
	}
}
