package com.dorlenex.mdw.metamodel.rhapsody.proxy;

import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.telelogic.rhapsody.core.IRPApplication;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EObject;

/**
 * The proxies of one tool application, by unique ID, and the model that holds them.
 */
public class ProxyRegistry {

	private final Model model;
	private final IRPApplication application;
	/**
	 * Model element proxies by unique ID; the Application is not kept here.
	 */
	private final Map<String, EObject> objects = new HashMap<>();
	private boolean resolvingAllowed;

	public ProxyRegistry(Model model, IRPApplication application) {
		this.model = model;
		this.application = application;
	}

	public Model getModel() {
		return model;
	}

	public Map<String, EObject> getObjects() {
		return objects;
	}

	/**
	 * Lets the proxies read their tool objects from now on.
	 */
	public void setResolvingAllowed() {
		// There is no way back: once allowed, resolving stays allowed.
		resolvingAllowed = true;
	}

	boolean isResolvingAllowed() {
		return resolvingAllowed;
	}

	/**
	 * @return the model's Application proxy, made anew and added when the model has none
	 */
	public Application getMDWApplication() {
		// Asks the model rather than this registry, so a second registry on the same model returns
		// the Application made by the first, which keeps the first registry.
		Application proxy = (Application) model.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
		if (proxy == null) {
			proxy = (Application) ProxyObject.create(RhapsodyPackage.eINSTANCE.getApplication(), this, application);
			// A fixed ID, since there is one Application per model.
			proxy.eSetUniqueID("UNIQUE_APPLICATION");
			model.add(proxy);
		}
		return proxy;
	}
}
