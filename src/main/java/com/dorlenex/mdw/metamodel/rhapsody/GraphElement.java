/*
 * A diagram's graphical element with a name attribute and a graphical property list, both read
 * through ProxyObject's feature access by name. It does not extend ModelElement, so it has no
 * nested elements.
 */
package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;
import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyObject;

/**
 * A graphical element of a diagram.
 */
public class GraphElement extends ProxyObject {

	public String getName() {
		return (String) getAttribute("name");
	}

	public MDWEList<Property> getGraphicalProperties() {
		return getList("graphicalProperties");
	}
}
