/*
 * Key-to-value lookup describing a connector; in Model.read it answers from the caller's options.
 */
package com.dorlenex.mdw.core.model.io;

public interface ConnectorDescriptor {

	Object getProperty(String key);
}
