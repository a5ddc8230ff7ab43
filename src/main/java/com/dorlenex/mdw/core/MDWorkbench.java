/*
 * Holds the application chosen by the factory, its provider's licence adapter, and one metamodel
 * manager built with this workbench so it can reach that adapter.
 */
package com.dorlenex.mdw.core;

import com.dorlenex.mdw.corext.app.InternalApplication;
import com.dorlenex.mdw.corext.security.LicenseAdapter;

/**
 * A workbench: one application and the licence adapter of its provider.
 */
public class MDWorkbench {

	private final InternalApplication application;
	private final LicenseAdapter licenseAdapter;
	/**
	 * Built in the field initializer, before the constructor body runs.
	 */
	private final MetamodelManager metamodelManager = new MetamodelManager(this);

	MDWorkbench(InternalApplication application, LicenseAdapter licenseAdapter) {
		this.application = application;
		this.licenseAdapter = licenseAdapter;
	}

	public LicenseAdapter getLicenseAdapter() {
		return licenseAdapter;
	}

	public MetamodelManager getMetamodelManager() {
		return metamodelManager;
	}
}
