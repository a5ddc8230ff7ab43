/*
 * Tests the proxy model read in this JVM, with the tool passed as the "activeApplication" option
 * instead of through a helper process. It checks that navigation resolves nothing until the
 * registry allows resolving, that preload rejects a unit missing from the model, and that unknown
 * names are refused.
 */
package com.dorlenex.mdw.metamodel.rhapsody.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.MDWorkbenchFactory;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.dorlenex.tau.licensing.XMIApplicationProvider;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The "Rhapsody On-Demand" proxy model, read in this JVM from the example model.
 */
public class ProxyModelTest {

	private Model model;
	private Application application;

	@Before
	public void readProxyModel() throws CoreException {
		// Every test reads the same example model, so the project names below are fixed.
		System.setProperty("rhapsody.model", "example/model.txt");
		IRPApplication tool = RhapsodyAppServer.getActiveRhapsodyApplication();
		XMIApplicationProvider.setSecret(XMIApplicationProvider.getSecret(tool), tool);
		model = MDWorkbenchFactory.create("tau.xmi").getMetamodelManager().getMetamodel(RhapsodyPackage.eINSTANCE).createModel();
		// The read gets the running tool directly from this option map.
		model.read("Rhapsody On-Demand", "", Map.of("activeApplication", tool));
		application = (Application) model.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
	}

	@Test
	public void proxiesReadTheToolOnlyOnceResolvingIsAllowed() {
		// Before resolving is allowed, the proxies answer with empty lists instead of reading the
		// tool.
		assertTrue(application.getProjects().isEmpty());
		application.getRegistry().setResolvingAllowed();
		assertEquals("Demo", application.getProjects().first().getName());
	}

	@Test
	public void preloadOfAnUnknownUnitIsRefused() {
		application.getRegistry().setResolvingAllowed();
		// Resolving is allowed first, so the CoreException comes from the unknown unit rather than
		// from unresolved proxies.
		assertThrows(CoreException.class, () -> new ProxyPreloader(model).preload(List.of("GUID-99")));
	}

	@Test
	public void unknownApplicationsAndConnectorsAreRefused() {
		// Both an unknown application name and an unknown connector name fail with a
		// CoreException.
		assertThrows(CoreException.class, () -> MDWorkbenchFactory.create("other"));
		assertThrows(CoreException.class, () -> model.read("Other", "", Map.of()));
	}
}
