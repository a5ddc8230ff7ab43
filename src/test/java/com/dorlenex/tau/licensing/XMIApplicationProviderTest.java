/*
 * Tests the license adapter that XMIApplicationProvider creates. With the tool's own secret, the
 * Rhapsody metamodel and connector and the reader feature pass, and every other checkout is
 * refused. With no secret or a different secret, even those three are refused. The secret is set
 * again in each test because it is shared state kept by the provider.
 */
package com.dorlenex.tau.licensing;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import com.dorlenex.mdw.corext.security.LicenseAdapter;
import com.dorlenex.mdw.corext.security.LicenseException;
import com.dorlenex.mdw.corext.security.LicenseFeature;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import org.junit.Before;
import org.junit.Test;

public class XMIApplicationProviderTest {

	private IRPApplication tool;
	/**
	 * JUnit creates a new test instance for each test method, so every test gets a fresh adapter.
	 */
	private final LicenseAdapter adapter = new XMIApplicationProvider().createLicenseAdapter();

	@Before
	public void readTool() {
		// getActiveRhapsodyApplication needs this property and fails when it names no model file.
		System.setProperty("rhapsody.model", "example/model.txt");
		tool = RhapsodyAppServer.getActiveRhapsodyApplication();
	}

	@Test
	public void withTheSecretOnlyTheReaderCheckoutsPass() {
		XMIApplicationProvider.setSecret(XMIApplicationProvider.getSecret(tool), tool);
		assertNotNull(adapter.checkoutMetamodel("rhapsody", false));
		assertNotNull(adapter.checkoutConnector("rhapsody", key -> null));
		assertNotNull(adapter.checkout(new LicenseFeature("MDW_RHAPSODY_APP_READER", "1.0")));
		// The same grant does not cover another metamodel or feature.
		assertThrows(LicenseException.class, () -> adapter.checkoutMetamodel("uml", false));
		assertThrows(LicenseException.class, () -> adapter.checkout(new LicenseFeature("OTHER", "1.0")));
		// Each of the IDE, launch, import and deploy checkouts is refused even with the right
		// secret.
		assertThrows(LicenseException.class, () -> adapter.checkoutIDE());
		assertThrows(LicenseException.class, () -> adapter.checkoutLaunchEvaluation());
		assertThrows(LicenseException.class, () -> adapter.checkoutImportMetamodel());
		assertThrows(LicenseException.class, () -> adapter.checkoutImportRulesComposer());
		assertThrows(LicenseException.class, () -> adapter.checkoutDeployProject());
		assertThrows(LicenseException.class, () -> adapter.checkoutLaunchEvaluation(null));
	}

	@Test
	public void withoutOrWithAnotherSecretEveryCheckoutIsRefused() {
		// A null secret with the right tool still refuses the checkouts.
		XMIApplicationProvider.setSecret(null, tool);
		assertThrows(LicenseException.class, () -> adapter.checkoutConnector("rhapsody", key -> null));
		// A secret that does not match the tool is refused like a missing one.
		XMIApplicationProvider.setSecret("wrong", tool);
		assertThrows(LicenseException.class, () -> adapter.checkoutMetamodel("rhapsody", false));
		assertThrows(LicenseException.class, () -> adapter.checkout(new LicenseFeature("MDW_RHAPSODY_APP_READER", "1.0")));
	}
}
