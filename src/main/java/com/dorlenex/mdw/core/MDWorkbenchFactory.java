package com.dorlenex.mdw.core;

import com.dorlenex.mdw.corext.app.ApplicationProvider;
import com.dorlenex.mdw.corext.app.InternalApplication;

import java.util.ServiceLoader;

public final class MDWorkbenchFactory {

	private MDWorkbenchFactory() {
	}

	/**
	 * Creates a workbench for the application of that ID, taken from the registered application providers.
	 */
	public static MDWorkbench create(String applicationId) throws CoreException {
		// Providers are tried in ServiceLoader order, and the first whose application has that ID
		// wins. Every provider tried creates an application.
		for (ApplicationProvider provider : ServiceLoader.load(ApplicationProvider.class)) {
			InternalApplication application = provider.createApplication();
			if (applicationId.equals(application.getID())) {
				return new MDWorkbench(application, provider.createLicenseAdapter());
			}
		}
		// Also thrown when no provider is registered at all.
		throw new CoreException("Unknown application: " + applicationId);
	}
}
