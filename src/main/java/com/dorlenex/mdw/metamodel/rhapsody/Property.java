package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyObject;

/**
 * A name and a value: the helper object of every helper list.
 */
public class Property extends ProxyObject {

	public String getName() {
		return (String) getAttribute("name");
	}

	/**
	 * Loaded, like name, by calling getValue on the tool object.
	 */
	public String getValue() {
		return (String) getAttribute("value");
	}
}
