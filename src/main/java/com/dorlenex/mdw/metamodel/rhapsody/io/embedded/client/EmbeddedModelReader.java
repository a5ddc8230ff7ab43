package com.dorlenex.mdw.metamodel.rhapsody.io.embedded.client;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.core.model.io.ConnectorContext;
import com.dorlenex.mdw.core.model.io.ConnectorDescriptor;
import com.dorlenex.mdw.core.model.io.ModelReader;
import com.dorlenex.mdw.corext.model.io.InternalConnectorContext;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.MemoryBus;
import com.dorlenex.mdw.metamodel.rhapsody.util.IRhapsodyConstants;
import com.dorlenex.mdw.rhapsody.api.utils.RhapsodyAccessor;
import com.dorlenex.tau.licensing.XMIApplicationProvider;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyRuntimeException;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ExtensibleURIConverterImpl;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class EmbeddedModelReader implements ModelReader, IRhapsodyConstants {

	private static final String RHAPSODY_SERVER_PLUGIN_ID = "MDWorbenchOnDemandServer";

	private static Throwable previousError = null;

	/**
	 * Keeps only the first non-null error; passing null clears it.
	 */
	private static synchronized void setPreviousError(Throwable error) {
		if (previousError == null || error == null) {
			previousError = error;
		}
	}

	@Override
	public void read(String uri, Model model, ConnectorContext context) throws CoreException {
		((InternalConnectorContext) context).checkout("MDW_RHAPSODY_APP_READER");

		MemoryBus bus = connectToServer(context);
		ResourceSet resourceSet = createResourceSet(bus, model);
		// Loading this fragment goes through EmbeddedClientResource.getEObject and fetches the
		// application from the server.
		resourceSet.getEObject(URI.createURI(MemoryBus.RESOURCE_URI + "#UNIQUE_APPLICATION"), true);
	}

	/**
	 * Create the ResourceSet by associating an embedded resource type and URI converter for RHP protocol
	 * 
	 * @param bus
	 * @param model
	 * @return
	 */
	private ResourceSet createResourceSet(MemoryBus bus, Model model) {
		ResourceSetImpl resourceSet = new ResourceSetImpl();
		resourceSet.getResources().add(new EmbeddedClientResource(bus, model));
		resourceSet.setURIConverter(new ExtensibleURIConverterImpl() {
			protected final URI staticURI = URI.createURI(MemoryBus.RESOURCE_URI);

			@Override
			public URI normalize(URI uri) {
				// Every URI maps to the single bus resource, so all fragments resolve against it.
				return staticURI;
			}
		});

		return resourceSet;
	}

	/**
	 * Create a Memory Bus in client mode, wake up server through a Rhapsody listener initialization and then try to establish connection
	 * 
	 * @return a connected memory bus of type client
	 * @throws CoreException
	 */
	private MemoryBus connectToServer(ConnectorContext context) throws CoreException {
		try {
			MemoryBus clientBus = MemoryBus.createClient();
			// The helper runs on another thread because connect must wait for the server to create
			// the bus file.
			wakeUpServer(clientBus.getBusFile(), context);
			clientBus.connect();
			return clientBus;
		} catch (Exception e) {
			throw new CoreException(e);
		}
	}

	private void wakeUpServer(File connectionFile, ConnectorContext context) {
		// The application is found on this thread, so a failure reaches the caller. The executor is
		// shut down once the task is handed over, so its thread ends with the helper run.
		IRPApplication application = getApplication(context);
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String params = new StringBuilder(connectionFile.getAbsolutePath()).append("|").append(XMIApplicationProvider.getSecret(application)).toString();
				application.runHelperWithParameters(RHAPSODY_SERVER_PLUGIN_ID, params);
			}
		});
		executor.shutdown();
	}

	private IRPApplication getApplication(ConnectorContext context) {
		// if in development, we could imagine that the rhapsody porvider already created the application, so lets use in priority the one that is
		// registed in the context
		ConnectorDescriptor descriptor = context.getConnectorDescriptor();
		IRPApplication application = (IRPApplication) descriptor.getProperty("activeApplication");

		if (application == null) {
			boolean isOnLinux = System.getProperty("os.name").startsWith("Linux");
			try {
				application = RhapsodyAccessor.getApplication(isOnLinux);
			} catch (RhapsodyRuntimeException e) {
				setPreviousError(null);
				throw new RuntimeException("Unable to connect to a running Rhapsody.", e);
			} catch (NoClassDefFoundError e) {
				// Reports the first UnsatisfiedLinkError stored for rhapsody.dll when present,
				// because the later NoClassDefFoundError hides that cause.
				if (e.getMessage().contains("com.telelogic.rhapsody.core.RhapsodyAppServer")) {
					// Suffixe error message with JVM omroot state
					String msg = "\n\tReason: JVM option 'rhapsody.omroot' may be wrong, current path is: " + System.getProperty("rhapsody.omroot", "undefined");
					// Prefix error message with previous catched error
					RuntimeException re;
					if (previousError != null) {
						re = new RuntimeException(previousError.getMessage() + msg, previousError);
						re.setStackTrace(previousError.getStackTrace());
					} else {
						re = new RuntimeException(e.getMessage() + msg, e);
					}
					throw re;
				}
				throw e;
			} catch (UnsatisfiedLinkError e) {
				// Only stores the error when the message names rhapsody.dll; a null message would
				// throw NullPointerException here.
				if (e.getMessage().contains("rhapsody.dll")) {
					setPreviousError(e);
				}
				// Suffixe error message with JVM omroot state
				String msg = "\n\tReason: JVM option 'rhapsody.omroot' may be wrong, current path is: " + System.getProperty("rhapsody.omroot", "undefined");
				throw new RuntimeException(e.getMessage() + msg, e);
			}
		}
		return application;
	}
}
