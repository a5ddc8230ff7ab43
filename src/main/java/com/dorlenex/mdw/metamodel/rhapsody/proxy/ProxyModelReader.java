package com.dorlenex.mdw.metamodel.rhapsody.proxy;

import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.core.model.io.ConnectorContext;
import com.dorlenex.mdw.core.model.io.ModelReader;
import com.dorlenex.mdw.rhapsody.api.utils.RhapsodyAccessor;
import com.telelogic.rhapsody.core.IRPApplication;

/**
 * Connector "Rhapsody On-Demand": puts the Application proxy of the running tool into the model.
 * The tool application is the descriptor's "activeApplication", else the running one.
 */
public class ProxyModelReader implements ModelReader {

	@Override
	public void read(String uri, Model model, ConnectorContext context) {
		// A descriptor value that is not an IRPApplication throws ClassCastException.
		IRPApplication application = (IRPApplication) context.getConnectorDescriptor().getProperty("activeApplication");
		if (application == null) {
			// With no application given, the running one is fetched, with a flag saying whether
			// the OS name starts with "Linux".
			application = RhapsodyAccessor.getApplication(System.getProperty("os.name").startsWith("Linux"));
		}
		// Only the Application is put in; everything else loads from it on access.
		new ProxyRegistry(model, application).getMDWApplication();
	}
}
