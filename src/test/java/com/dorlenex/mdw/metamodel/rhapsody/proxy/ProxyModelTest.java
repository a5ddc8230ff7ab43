package com.dorlenex.mdw.metamodel.rhapsody.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.MDWorkbenchFactory;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.Diagram;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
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
		System.setProperty("rhapsody.model", "example/model.txt");
		IRPApplication tool = RhapsodyAppServer.getActiveRhapsodyApplication();
		XMIApplicationProvider.setSecret(XMIApplicationProvider.getSecret(tool), tool);
		model = MDWorkbenchFactory.create("tau.xmi").getMetamodelManager().getMetamodel(RhapsodyPackage.eINSTANCE).createModel();
		model.read("Rhapsody On-Demand", "", Map.of("activeApplication", tool));
		application = (Application) model.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
	}

	@Test
	public void proxiesReadTheToolOnlyOnceResolvingIsAllowed() {
		assertTrue(application.getProjects().isEmpty());
		application.getRegistry().setResolvingAllowed();
		ModelElement project = application.getProjects().first();
		assertEquals("Demo", project.getName());
		assertEquals("C++", project.getProperties().first().getValue());
		assertEquals("lab", project.getProperty("General.Model.Site"));
		assertNull(project.getProperty("No.Such.Key"));
		Diagram diagram = (Diagram) project.getNestedElements().first().getNestedElements().get(4);
		assertEquals("120", diagram.getGraphicalElements().first().getGraphicalProperties().first().getValue());
	}

	@Test
	public void preloadPutsEveryElementIntoTheModel() throws CoreException {
		application.getRegistry().setResolvingAllowed();
		new ProxyPreloader(model).preload();
		// the application, the project, the package and its five elements
		assertEquals(8, model.getInstances().size());
		assertEquals(7, model.getInstances(RhapsodyPackage.eINSTANCE.getModelElement()).size());
	}

	@Test
	public void preloadOfUnitsLoadsFromEachUnitAndRefusesAnUnknownOne() throws CoreException {
		application.getRegistry().setResolvingAllowed();
		ProxyPreloader preloader = new ProxyPreloader(model);
		// the instance and the diagram, beside the application
		preloader.preload(List.of("GUID-8", "GUID-14"));
		assertEquals(3, model.getInstances().size());
		assertThrows(CoreException.class, () -> preloader.preload(List.of("GUID-99")));
	}
}
