package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;
import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyObject;
import com.dorlenex.mdw.metamodel.rhapsody.util.ConnectedResource;
import com.telelogic.rhapsody.core.IRPModelElement;

/**
 * A named element of the tool's model, with its nested elements and its own properties.
 */
public class ModelElement extends ProxyObject {

	public String getName() {
		return (String) getAttribute("name");
	}

	public MDWEList<ModelElement> getNestedElements() {
		return getList("nestedElements");
	}

	public MDWEList<Property> getProperties() {
		return getList("properties");
	}

	/**
	 * A proxy asks its tool element; an element read over the bus asks its connected resource.
	 *
	 * @return the property's value, or null when it is not set
	 */
	public String getProperty(String key) {
		// The tool is asked directly, whether or not the registry allows resolving.
		if (rhapsodyObject != null) {
			// Resolve only makes model element proxies from IRPModelElement objects, which is what
			// this cast relies on.
			return ((IRPModelElement) rhapsodyObject).getPropertyValue(key);
		}
		if (eResource() instanceof ConnectedResource) {
			return ((ConnectedResource) eResource()).getPropertyValue(this, key);
		}
		return null;
	}
}
