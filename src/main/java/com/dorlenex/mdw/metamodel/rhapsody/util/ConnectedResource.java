package com.dorlenex.mdw.metamodel.rhapsody.util;

import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;

/**
 * A resource that asks the running tool for its elements' properties.
 */
public interface ConnectedResource {

	/**
	 * key is the tool's property name, such as CG.Class.Language.
	 */
	String getPropertyValue(ModelElement element, String key);
}
