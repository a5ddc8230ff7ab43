/*
 * What a reader receives besides the model: the descriptor whose properties answer its options.
 */
package com.dorlenex.mdw.core.model.io;

public interface ConnectorContext {

	ConnectorDescriptor getConnectorDescriptor();
}
