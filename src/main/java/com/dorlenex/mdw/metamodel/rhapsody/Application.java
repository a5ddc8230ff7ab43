package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;
import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyObject;

/**
 * The tool's application: its projects and its factory and site properties.
 */
public class Application extends ProxyObject {

	/**
	 * Like every list here, it is read from the tool on first access. The names must match the
	 * package's reference names.
	 */
	public MDWEList<ModelElement> getProjects() {
		return getList("projects");
	}

	public MDWEList<Property> getFactoryProperties() {
		return getList("factoryProperties");
	}

	public MDWEList<Property> getSiteProperties() {
		return getList("siteProperties");
	}
}
