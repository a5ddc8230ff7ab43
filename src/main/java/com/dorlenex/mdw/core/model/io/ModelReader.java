package com.dorlenex.mdw.core.model.io;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.model.Model;

/**
 * A connector's reader; it needs a public no-argument constructor.
 */
public interface ModelReader {

	/**
	 * Model.read creates a new reader for every read.
	 */
	void read(String uri, Model model, ConnectorContext context) throws CoreException;
}
