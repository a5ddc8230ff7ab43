/*
 * An application offered by a provider; the factory compares its ID with the requested one.
 */
package com.dorlenex.mdw.corext.app;

public interface InternalApplication {

	String getName();

	String getID();
}
