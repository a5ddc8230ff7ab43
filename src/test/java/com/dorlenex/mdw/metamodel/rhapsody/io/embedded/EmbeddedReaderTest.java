/*
 * Tests the on-demand reader end to end. A one-time setup writes a temporary model file and names
 * it in the rhapsody.model system property. Each test then calls read(), which grants the license
 * secret, creates a fresh model and reads it through the "Rhapsody Embedded On-Demand" connector.
 * The assertions navigate the Application, ask for properties, preload units or unload. @After
 * unloads the resource so that the helper process and the reader thread started by read() do not
 * outlive the test.
 */
package com.dorlenex.mdw.metamodel.rhapsody.io.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.MDWorkbenchFactory;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.corext.security.LicenseException;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.Component;
import com.dorlenex.mdw.metamodel.rhapsody.Diagram;
import com.dorlenex.mdw.metamodel.rhapsody.Instance;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.dorlenex.mdw.metamodel.rhapsody.Tag;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.client.EmbeddedClientResource;
import com.dorlenex.mdw.metamodel.rhapsody.util.PreloadResource;
import com.dorlenex.tau.licensing.XMIApplicationProvider;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The client reader, in this JVM, against the server in the helper JVM that the stand-in starts.
 */
public class EmbeddedReaderTest {

	/** Longer than one 64 KiB chunk of the bus */
	static final String LONG_TEXT = "abcdefghij".repeat(7000);

	/**
	 * Set by read() for each test; the model whose instances the assertions count.
	 */
	private Model model;
	/**
	 * Stays null in a test that fails before read() or that already unloaded, and unload() checks
	 * for that.
	 */
	private Application application;

	@BeforeClass
	public static void writeModel() throws IOException {
		Path file = Files.createTempFile("model", ".txt");
		file.toFile().deleteOnExit();
		// The appended line is indented two spaces, so it is one level deep and becomes a property
		// of the file's last top-level entry; getPropertyAsksTheServer reads it back from the
		// project. Its value is 70,000 characters, longer than one 65,536-byte chunk.
		Files.writeString(file, Files.readString(Path.of("example/model.txt")) + "  property Long.Text=" + LONG_TEXT + "\n");
		// getActiveRhapsodyApplication reads this file, and helper JVMs receive the same path as
		// -Drhapsody.model.
		System.setProperty("rhapsody.model", file.toString());
	}

	private void read() throws CoreException {
		// Reads the model file anew on each call, so every test starts from the same data.
		IRPApplication tool = RhapsodyAppServer.getActiveRhapsodyApplication();
		// Without this grant the read is refused with a LicenseException, as
		// withoutTheSecretTheReaderIsRefused shows.
		XMIApplicationProvider.setSecret(XMIApplicationProvider.getSecret(tool), tool);
		model = MDWorkbenchFactory.create("tau.xmi").getMetamodelManager().getMetamodel(RhapsodyPackage.eINSTANCE).createModel();
		// Empty location and no options: the connector name alone selects the embedded reader.
		model.read("Rhapsody Embedded On-Demand", "", Map.of());
		application = (Application) model.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
	}

	@After
	public void unload() {
		if (application != null) {
			// Unloading ends the helper process; without this call each test would leave one
			// running.
			application.eResource().unload();
		}
	}

	@Test
	public void readPutsTheApplicationIntoTheModel() throws CoreException {
		read();
		assertEquals("UNIQUE_APPLICATION", application.eUniqueID());
		assertTrue(application.eResource() instanceof EmbeddedClientResource);
	}

	@Test
	public void navigationLoadsElementsAndTheirHelperObjectsOnDemand() throws CoreException {
		read();
		assertEquals("factory", application.getFactoryProperties().first().getValue());
		assertEquals("lab", application.getSiteProperties().first().getValue());
		// Reading the site and factory properties loads no model element yet; elements appear only
		// once the navigation below reaches them.
		assertTrue(model.getInstances(RhapsodyPackage.eINSTANCE.getModelElement()).isEmpty());
		ModelElement project = application.getProjects().first();
		assertEquals("Demo", project.getName());
		assertEquals("C++", project.getProperties().first().getValue());
		List<ModelElement> elements = project.getNestedElements().first().getNestedElements();
		assertEquals("Thermometer", elements.get(0).getName());
		assertEquals("celsius", ((Instance) elements.get(1)).getAttributeValues().first().getValue());
		assertEquals("3", ((Tag) elements.get(2)).getValueSpecification().first().getValue());
		assertEquals("arm", ((Component) elements.get(3)).getVariationPoints().first().getValue());
		Diagram diagram = (Diagram) elements.get(4);
		assertEquals("Box", diagram.getGraphicalElements().first().getName());
		assertEquals("120", diagram.getGraphicalElements().first().getGraphicalProperties().first().getValue());
		// Seven elements: the project, its first nested element and the five listed here.
		// preloadLoadsTheWholeModel finds the same count for the whole model, so navigation has
		// reached every element.
		assertEquals(7, model.getInstances(RhapsodyPackage.eINSTANCE.getModelElement()).size());
	}

	@Test
	public void getPropertyAsksTheServer() throws CoreException {
		read();
		ModelElement project = application.getProjects().first();
		assertEquals("C++", project.getProperty("CG.Class.Language"));
		// A key that neither the element nor the site or factory lists define answers null.
		assertNull(project.getProperty("No.Such.Key"));
		// The answer spans more than one chunk, so this checks that the chunks are joined in full.
		assertEquals(LONG_TEXT, project.getProperty("Long.Text"));
	}

	@Test
	public void preloadLoadsTheWholeModel() throws CoreException {
		read();
		((PreloadResource) application.eResource()).preload();
		// Nothing was navigated here, so all seven elements come from preload alone.
		assertEquals(7, model.getInstances(RhapsodyPackage.eINSTANCE.getModelElement()).size());
	}

	@Test
	public void preloadOfUnitsLoadsFromThoseUnits() throws CoreException {
		read();
		// the instance and the diagram of the example model
		((PreloadResource) application.eResource()).preload(List.of("GUID-8", "GUID-14"));
		// GUIDs are "GUID-" plus the line number in the model file, so the two units each yield
		// one element.
		List<?> elements = model.getInstances(RhapsodyPackage.eINSTANCE.getModelElement());
		assertEquals(2, elements.size());
		assertEquals("Box", ((Diagram) elements.get(1)).getGraphicalElements().first().getName());
	}

	@Test
	public void unloadingEndsTheHelperProcessAndTheReadersThread() throws Exception {
		// Taken before read(), so only the threads started by reading count as new.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		read();
		// The helper JVM runs as a child process of this one.
		List<ProcessHandle> helpers = ProcessHandle.current().children().collect(Collectors.toList());
		assertFalse(helpers.isEmpty());
		application.eResource().unload();
		application = null;
		// Polls for at most 100 × 100 ms = 10 s for the reader's thread to stop.
		for (int i = 0; i < 100 && !leftBehind(before).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of(), leftBehind(before));
		assertTrue(helpers.stream().noneMatch(ProcessHandle::isAlive));
	}

	/** The new threads that would keep this JVM alive */
	private static List<Thread> leftBehind(Set<Thread> before) {
		// Daemon threads do not keep the JVM alive, so only new non-daemon threads are returned.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && !t.isDaemon()).collect(Collectors.toList());
	}

	@Test
	public void withoutTheSecretTheReaderIsRefused() throws CoreException {
		read();
		// Clearing the grant after a successful read makes the second read fail the license check.
		XMIApplicationProvider.setSecret(null, null);
		assertThrows(LicenseException.class, () -> model.read("Rhapsody Embedded On-Demand", "", Map.of()));
	}
}
