/*
 * Holds one project's runtime parts together. The constructor builds the scheme manager, microflow
 * engine, core and session manager, and gives each this component so they can reach one another
 * through its accessors. The model stores and configuration are not kept here; they are read
 * through the runtime on every call. The project's class loader is built on its first request and
 * then reused.
 */
package com.dravivo.basis.component;

import com.dravivo.basis.actionmanagement.ActionManager;
import com.dravivo.basis.actionmanagement.MicroflowEngine;
import com.dravivo.basis.conf.Configuration;
import com.dravivo.basis.i18n.Languages;
import com.dravivo.basis.objectmanagement.SchemeFactory;
import com.dravivo.basis.objectmanagement.SchemeManager;
import com.dravivo.basis.session.SessionFactory;
import com.dravivo.basis.session.SessionFactoryImpl;
import com.dravivo.basis.session.SessionManager;
import com.dravivo.core.CoreRuntimeException;
import com.dravivo.modelstorage.ComponentModelStore;
import com.dravivo.modelstorage.ProjectModelStore;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * A component of the runtime: the project's model, its scheme, its core and its microflow engine.
 */
public class LocalComponent {
	public static final String USERLIB = "model/lib/userlib";

	private final MxRuntime runtime;
	private final Path projectDirectory;
	private final SchemeManager schemeManager;
	private final MicroflowEngine microflowEngine;
	/**
	 * Field initializers run before the constructor body, so the action manager, licence util and
	 * languages receive this component while schemeManager, microflowEngine, core and
	 * sessionManager are still null.
	 */
	private final ActionManager actionManager = new ActionManager(this);
	private final InternalCore core;
	private final LicenseUtil licenseUtil = new LicenseUtil();
	private final Languages languages = new Languages(this);
	private final SessionManager sessionManager;
	/**
	 * Set once by projectClassLoader under the instance lock; null until that method first
	 * succeeds.
	 */
	private ClassLoader projectClassLoader;

	public LocalComponent(MxRuntime runtime, SchemeFactory schemeFactory, Path projectDirectory) {
		this.runtime = runtime;
		this.projectDirectory = projectDirectory;
		this.schemeManager = new SchemeManager(this, schemeFactory);
		this.microflowEngine = new MicroflowEngine(this);
		this.core = new Core(this);
		// Built last, so the system session handed to it is created once the scheme manager,
		// engine and core are already assigned.
		this.sessionManager = new SessionManager(this, runtime.getConfiguration(), new SessionFactoryImpl(), SessionFactory.createSystemSession(this));
	}

	public MxRuntime runtime() {
		return runtime;
	}

	public ProjectModelStore projectStore() {
		return runtime.getModelProjectStore();
	}

	public ComponentModelStore store() {
		return projectStore().getComponentStore();
	}

	public Configuration configuration() {
		return runtime.getConfiguration();
	}

	public InternalCore core() {
		return core;
	}

	public SchemeManager schemeManager() {
		return schemeManager;
	}

	public ActionManager actionManager() {
		return actionManager;
	}

	public MicroflowEngine microflowEngine() {
		return microflowEngine;
	}

	public SessionManager sessionManager() {
		return sessionManager;
	}

	public Languages languages() {
		return languages;
	}

	public LicenseUtil licenseUtil() {
		return licenseUtil;
	}

	/**
	 * Loads the project's classes (the jars of its userlib directory) over the runtime's own.
	 */
	public synchronized ClassLoader projectClassLoader() {
		// A read that fails leaves the field null, so the next call tries again.
		if (projectClassLoader == null) {
			Path userlib = projectDirectory.resolve(USERLIB);
			// A missing userlib directory gives a loader with no URLs. Files.list does not
			// recurse, so jars in subdirectories are not picked up.
			try (Stream<Path> files = Files.isDirectory(userlib) ? Files.list(userlib) : Stream.empty()) {
				// Only names ending in lower-case .jar count. Sorting fixes the search order: with
				// a.jar and b.jar both holding a class, the copy in a.jar is loaded.
				List<Path> jars = files.filter(f -> f.toString().endsWith(".jar")).sorted().collect(Collectors.toList());
				URL[] urls = new URL[jars.size()];
				for (int i = 0; i < urls.length; i++) {
					urls[i] = jars.get(i).toUri().toURL();
				}
				// URLClassLoader asks its parent first, so a class found both here and in the
				// runtime's loader is loaded from the runtime's.
				projectClassLoader = new URLClassLoader(urls, LocalComponent.class.getClassLoader());
			} catch (IOException e) {
				throw new CoreRuntimeException("The project's userlib " + userlib + " can't be read", e);
			}
		}
		return projectClassLoader;
	}
}
