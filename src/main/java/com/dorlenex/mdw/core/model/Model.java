/*
 * Holds the objects of one metamodel in insertion order and notifies listeners as they change.
 * read resolves a connector name to a reader class, checks out the connector licence, instantiates
 * the reader reflectively and lets it call add for each object, then fires modelChanged once. add,
 * clear and the two getInstances queries share the instances list; the queries return copies, so
 * later adds do not show in an earlier result.
 */
package com.dorlenex.mdw.core.model;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.model.emf.MDWEList;
import com.dorlenex.mdw.core.model.io.ConnectorDescriptor;
import com.dorlenex.mdw.core.model.io.ModelReader;
import com.dorlenex.mdw.corext.model.ModelListener;
import com.dorlenex.mdw.corext.model.io.InternalConnectorContext;
import com.dorlenex.mdw.corext.security.LicenseAdapter;
import com.dorlenex.mdw.corext.security.LicenseFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;

/**
 * The instances of a metamodel, filled by the connectors that read into it.
 */
public class Model {

	private final Metamodel metamodel;
	private final List<MDWObject> instances = new ArrayList<>();
	/**
	 * Protected so that InternalModel can register listeners; every notification walks this list
	 * in registration order.
	 */
	protected final List<ModelListener> listeners = new ArrayList<>();

	protected Model(Metamodel metamodel) {
		this.metamodel = metamodel;
	}

	/**
	 * Reads into this model through the connector of that name, behind its licence checkout. The
	 * options answer the connector descriptor's properties.
	 */
	public void read(String connector, String uri, Map<String, Object> options) throws CoreException {
		String readerClass = metamodel.getConnector(connector);
		// An unknown connector name fails before any licence checkout.
		if (readerClass == null) {
			throw new CoreException("Unknown connector: " + connector);
		}
		LicenseAdapter licenseAdapter = metamodel.getWorkbench().getLicenseAdapter();
		// The descriptor is a view of the options map: each property key is looked up in it, and a
		// key absent from the map yields null.
		ConnectorDescriptor descriptor = options::get;
		licenseAdapter.checkoutConnector(metamodel.getID(), descriptor);
		ModelReader reader;
		try {
			// The reader class needs a public no-argument constructor; a missing class,
			// constructor or failing instantiation becomes a CoreException, while a class that is
			// not a ModelReader throws ClassCastException.
			reader = (ModelReader) Class.forName(readerClass).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new CoreException("Cannot create the reader of " + connector, e);
		}
		reader.read(uri, this, new InternalConnectorContext() {
			@Override
			public ConnectorDescriptor getConnectorDescriptor() {
				return descriptor;
			}

			@Override
			public void checkout(String featureName) {
				// Every feature checked out through the context is requested at version "1.0".
				licenseAdapter.checkout(new LicenseFeature(featureName, "1.0"));
			}
		});
		// modelChanged fires only after the reader returns without throwing.
		for (ModelListener listener : listeners) {
			listener.modelChanged(this);
		}
	}

	public void add(MDWObject object) {
		instances.add(object);
		for (ModelListener listener : listeners) {
			listener.objectAdded(this, object);
		}
	}

	public MDWEList<MDWObject> getInstances() {
		// Copies the list so callers may keep or change the result without touching the model.
		return new MDWEList<>(new ArrayList<>(instances));
	}

	/**
	 * @return the instances of that class and of its subclasses
	 */
	public MDWEList<MDWObject> getInstances(EClass eClass) {
		List<MDWObject> result = new ArrayList<>();
		for (MDWObject instance : instances) {
			// isSuperTypeOf is also true for the class itself, so getInstances(Application)
			// returns Application objects as well as those of subclasses.
			if (eClass.isSuperTypeOf(instance.eClass())) {
				result.add(instance);
			}
		}
		return new MDWEList<>(result);
	}

	public void clear() {
		// Takes a snapshot before clearing, so listeners see an already empty model and get one
		// objectRemoved per former object.
		List<MDWObject> removed = new ArrayList<>(instances);
		instances.clear();
		for (MDWObject object : removed) {
			for (ModelListener listener : listeners) {
				listener.objectRemoved(this, object);
			}
		}
	}
}
