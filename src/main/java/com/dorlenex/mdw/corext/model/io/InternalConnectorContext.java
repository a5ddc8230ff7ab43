package com.dorlenex.mdw.corext.model.io;

import com.dorlenex.mdw.core.model.io.ConnectorContext;

/**
 * Model.read checks features out through the workbench's licence adapter.
 */
public interface InternalConnectorContext extends ConnectorContext {

	/**
	 * Checks out that licence feature.
	 *
	 * @throws SecurityException when it is refused
	 */
	void checkout(String featureName);
}
