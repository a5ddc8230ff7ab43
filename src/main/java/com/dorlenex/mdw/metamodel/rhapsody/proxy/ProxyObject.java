package com.dorlenex.mdw.metamodel.rhapsody.proxy;

import com.dorlenex.mdw.core.model.emf.MDWEList;
import com.dorlenex.mdw.core.model.emf.MDWEObjectImpl;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.ShareID;
import com.telelogic.rhapsody.core.IRPCollection;
import com.telelogic.rhapsody.core.IRPModelElement;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Base of the rhapsody model objects. A proxy stands for an object of the running tool and loads
 * each feature from it on first access, through the tool object's getter of that feature's name,
 * once its registry allows resolving. An object without a tool object is a plain EMF object.
 */
public class ProxyObject extends MDWEObjectImpl {

	protected ProxyRegistry registry;
	/** The tool object that this proxy reads, or null */
	protected Object rhapsodyObject;
	private final Set<EStructuralFeature> loadedFeatures = new HashSet<>();

	public ProxyRegistry getRegistry() {
		return registry;
	}

	/**
	 * EcoreUtil.create goes through the package factory; the registry and tool object are set
	 * afterwards.
	 */
	static ProxyObject create(EClass eClass, ProxyRegistry registry, Object rhapsodyObject) {
		ProxyObject proxy = (ProxyObject) EcoreUtil.create(eClass);
		proxy.registry = registry;
		proxy.rhapsodyObject = rhapsodyObject;
		return proxy;
	}

	/**
	 * @return the proxy of that tool element, made and added to the registry's model on first
	 *         request, or null for null
	 */
	protected Object resolve(IRPModelElement e) {
		if (e == null) {
			return null;
		}
		String id = new ShareID(e.getProject().getGUID(), e.getGUID()).toString();
		// One proxy per ID, so a second request returns the first proxy.
		EObject proxy = registry.getObjects().get(id);
		if (proxy == null) {
			EClass modelElement = RhapsodyPackage.eINSTANCE.getModelElement();
			// Tool metaclass names are looked up as EClass names. A missing name, or one that is
			// no model element type, falls back to ModelElement: "Diagram" gives Diagram, "Class"
			// gives ModelElement.
			EClassifier eClass = RhapsodyPackage.eINSTANCE.getEClassifier(e.getMetaClass());
			boolean isModelElement = eClass instanceof EClass && modelElement.isSuperTypeOf((EClass) eClass);
			ProxyObject created = create(isModelElement ? (EClass) eClass : modelElement, registry, e);
			created.eSetUniqueID(id);
			// Registered before it joins the model, so a listener that resolves the same element
			// gets this proxy.
			registry.getObjects().put(id, created);
			registry.getModel().add(created);
			proxy = created;
		}
		return proxy;
	}

	protected Object getAttribute(String feature) {
		return eGet(eClass().getEStructuralFeature(feature));
	}

	@SuppressWarnings("unchecked")
	protected <E> MDWEList<E> getList(String feature) {
		return new MDWEList<>((List<E>) eGet(eClass().getEStructuralFeature(feature)));
	}

	@Override
	protected Object eDynamicGet(int dynamicFeatureID, EStructuralFeature eFeature, boolean resolve, boolean coreType) {
		// Every dynamic get or isSet loads the feature from the tool first.
		load(eFeature);
		return super.eDynamicGet(dynamicFeatureID, eFeature, resolve, coreType);
	}

	@Override
	protected boolean eDynamicIsSet(int dynamicFeatureID, EStructuralFeature eFeature) {
		load(eFeature);
		return super.eDynamicIsSet(dynamicFeatureID, eFeature);
	}

	@SuppressWarnings("unchecked")
	private void load(EStructuralFeature feature) {
		// Before resolving is allowed nothing is marked, so the feature still loads on a later
		// access. The mark comes before the read, which keeps the eGet below from loading again.
		if (rhapsodyObject == null || !registry.isResolvingAllowed() || !loadedFeatures.add(feature)) {
			return;
		}
		String name = feature.getName();
		Object value;
		try {
			// The getter is "get" plus the capitalised feature name: "nestedElements" calls
			// getNestedElements(). A read that throws leaves the feature marked as loaded.
			value = rhapsodyObject.getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1)).invoke(rhapsodyObject);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Cannot read " + name + " of " + rhapsodyObject, e);
		}
		if (value instanceof IRPCollection) {
			List<Object> values = (List<Object>) eGet(feature);
			EClass type = (EClass) feature.getEType();
			// Model element items go through resolve and are shared. Other items, such as
			// properties and graph elements, get a new unregistered proxy each time.
			boolean isModelElement = RhapsodyPackage.eINSTANCE.getModelElement().isSuperTypeOf(type);
			for (Object item : ((IRPCollection) value).toList()) {
				values.add(isModelElement ? resolve((IRPModelElement) item) : create(type, registry, item));
			}
		} else {
			// Set as returned; getName and getValue cast it to String.
			eSet(feature, value);
		}
	}
}
