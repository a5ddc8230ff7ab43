/*
 * Tests the helper JVM's server without the client reader, by driving the memory bus directly.
 * Each test creates a client bus and starts the helper on a thread of its own, because
 * runHelperWithParameters returns only when the helper ends. The helper receives the bus file and
 * a secret joined by "|". After the exchange the test disconnects and waits up to 10 s for the
 * helper to end.
 */
package com.dorlenex.mdw.metamodel.rhapsody.io.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.dorlenex.tau.licensing.XMIApplicationProvider;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.junit.Before;
import org.junit.Test;

/**
 * The server in the helper JVM, spoken to through the bus itself.
 */
public class ServerProtocolTest {

	/**
	 * Read from example/model.txt before each test; it launches the helper.
	 */
	private IRPApplication tool;
	private MemoryBus bus;

	@Before
	public void start() throws Exception {
		System.setProperty("rhapsody.model", "example/model.txt");
		tool = RhapsodyAppServer.getActiveRhapsodyApplication();
		bus = MemoryBus.createClient();
	}

	/**
	 * The secret travels with the bus file as the helper's single parameter.
	 */
	private Thread runServer(String secret) {
		Thread helper = new Thread(() -> tool.runHelperWithParameters("MDWorbenchOnDemandServer", bus.getBusFile() + "|" + secret));
		helper.start();
		return helper;
	}

	@Test
	public void getApplicationCommandAnswersTheApplication() throws Exception {
		// the client side registers the rhapsody package by using it
		EClass applicationClass = RhapsodyPackage.eINSTANCE.getApplication();
		Thread helper = runServer(XMIApplicationProvider.getSecret(tool));
		bus.connect();
		BinaryResourceImpl answer = new BinaryResourceImpl();
		// The answer to the one-byte command is an EMF binary resource whose first root is the
		// Application.
		answer.load(new ByteArrayInputStream(bus.exchange(new byte[] { Commands.GET_APPLICATION })), null);
		bus.disconnect();
		// Disconnecting lets the server end, and only then does the helper process, and with it
		// this thread, return.
		helper.join(10000);
		Application application = (Application) answer.getContents().get(0);
		assertEquals(applicationClass, application.eClass());
		assertEquals("lab", application.getSiteProperties().first().getValue());
		assertEquals(1, application.getProjects().size());
		assertFalse(helper.isAlive());
	}

	@Test
	public void aWrongSecretMakesTheServerRefuseAndReport() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The helper's output is copied to System.out, so swapping it in captures the server's
		// error report; the finally block restores the stream even if a call throws.
		System.setOut(new PrintStream(output, true));
		try {
			Thread helper = runServer("wrong");
			bus.connect();
			bus.exchange(new byte[] { Commands.GET_APPLICATION });
			helper.join(10000);
			bus.disconnect();
		} finally {
			System.setOut(out);
		}
		// The captured output is also the failure message, which shows what the server printed
		// instead.
		assertTrue(output.toString(), output.toString().startsWith("Error when initializing embedded reader"));
	}
}
