package com.dorlenex.mdw.corext.app;

import com.dorlenex.mdw.corext.security.LicenseAdapter;

/**
 * Provides an application and its licence adapter; registered in META-INF/services.
 */
public interface ApplicationProvider {

	/**
	 * MDWorkbenchFactory calls this on every provider it tries, but createLicenseAdapter only on
	 * the one that matches.
	 */
	InternalApplication createApplication();

	LicenseAdapter createLicenseAdapter();
}
