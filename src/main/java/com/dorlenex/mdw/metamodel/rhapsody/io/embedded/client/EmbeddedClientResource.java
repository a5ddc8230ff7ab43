package com.dorlenex.mdw.metamodel.rhapsody.io.embedded.client;

import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.core.model.emf.MDWEObject;
import com.dorlenex.mdw.core.util.StringUtils;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.Commands;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.MemoryBus;
import com.dorlenex.mdw.metamodel.rhapsody.util.ConnectedResource;
import com.dorlenex.mdw.metamodel.rhapsody.util.PreloadResource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeoutException;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceImpl;

public class EmbeddedClientResource extends XMLResourceImpl implements ConnectedResource, PreloadResource {

	private final MemoryBus bus;
	private final Model model;

	public EmbeddedClientResource(MemoryBus bus, Model model) {
		super(URI.createURI(MemoryBus.RESOURCE_URI));
		this.bus = bus;
		this.model = model;

		// By default ResourceImpl don't set idToEObjectMap
		getIDToEObjectMap();

		// Set as loaded as disabling default behavior of loading already contained elements
		setLoaded(true);
	}

	@Override
	public String getID(EObject eObject) {
		// A non-empty unique ID takes priority over the default EMF ID.
		if (eObject instanceof MDWEObject) {
			String eUniqueID = ((MDWEObject) eObject).eUniqueID();
			if (!StringUtils.isEmpty(eUniqueID)) {
				return eUniqueID;
			}
		}
		return super.getID(eObject);
	}

	@Override
	public EObject getEObject(String uriFragment) {
		// Look first in local cache, directly call super to avoid recursive call
		EObject eObject = super.getEObject(uriFragment);
		if (eObject == null) {
			// A miss in the local map triggers a blocking round trip to the server over the bus.
			eObject = loadEObjectFromServer(uriFragment);
		}
		return eObject;
	}

	/**
	 * Load eObject from custom server
	 */
	private EObject loadEObjectFromServer(String uriFragment) {
		try {
			BinaryResourceImpl resource = loadBinaryResource(uriFragment);
			// After copying, the fragment is looked up again in this resource, and null is
			// returned if the server did not send it.
			copyBinaryToResource(resource);
			// Eventual null value will be managed by the caller
			return super.getEObject(uriFragment);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Send uriFragment to the server and retrieve binary response as a resource.
	 * 
	 * @param uriFragment
	 * @return
	 * @throws IOException
	 * @throws TimeoutException
	 */
	private BinaryResourceImpl loadBinaryResource(String uriFragment) throws IOException, TimeoutException {
		BinaryResourceImpl resource = new BinaryResourceImpl();

		// Exchange order to server, when answered copy the byte stream into a temporary resource
		byte[] binaryContent = bus.exchange(uriFragment.getBytes(MemoryBus.CHARSET));
		// A null answer after QUIT makes the ByteArrayInputStream constructor throw, and that
		// exception is wrapped by the callers.
		resource.load(new ByteArrayInputStream(binaryContent), null);
		return resource;
	}

	/**
	 * Copy temporary resource to this resource and send referenced elements to model
	 * 
	 * @param resource
	 */
	private void copyBinaryToResource(BinaryResourceImpl resource) {
		// Register each element in the model, with its ID taken from its eAnnotation
		TreeIterator<EObject> allContents = resource.getAllContents();
		while (allContents.hasNext()) {
			EObject next = allContents.next();
			if (next instanceof MDWEObject) {
				// Copy eAnnotations into custom attribute
				String id = EcoreUtil.getAnnotation((MDWEObject) next, MemoryBus.EANNOTATION_SOURCE, MemoryBus.EANNOTATION_KEY_ID);
				if (!StringUtils.isEmpty(id)) {
					((MDWEObject) next).eSetUniqueID(id);
				}
				// Add to model
				model.add((MDWEObject) next);
			}
		}

		// Then move the root element(s) into this resource
		List<EObject> content = new ArrayList<EObject>(resource.getContents());

		getContents().addAll(content);
	}

	/**
	 * On request, retrieve requested property value for the given element.
	 * 
	 * @param element Rhapsody model element
	 * @param key     Property name
	 * @return property value as String
	 */
	public String getPropertyValue(ModelElement element, String key) {
		String eUniqueID = element.eUniqueID();

		if (!StringUtils.isEmpty(eUniqueID)) {

			try {
				// Send GET_PROPERTY order
				bus.exchange(new byte[] { Commands.GET_PROPERTY });

				// Send element ID
				bus.exchange(eUniqueID.getBytes(MemoryBus.CHARSET));

				// Get attribute value
				byte[] propertyValue = bus.exchange(key.getBytes(MemoryBus.CHARSET));

				if (Arrays.equals(Commands.NULL_ARRAY, propertyValue)) {
					return null;
				} else {
					return new String(propertyValue, MemoryBus.CHARSET);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return null;
	}

	/**
	 * Request Rhapsody to preload the model and return all model element as a binary resource and copy them into this resource
	 */
	public void preload() {
		// An empty list is sent as an empty string after the PRELOAD command.
		preload(new ArrayList<String>());
	}

	/**
	 * Request Rhapsody to preload the unit and return all model element in this unit as a binary resource and copy them into this resource
	 * 
	 * @param unitList List of UUID identifier of unit element, could be Project, Package, Profile, Diagram ...
	 */
	public void preload(List<String> unitList) {
		try {
			// Send PRELOAD order
			bus.exchange(new byte[] { Commands.PRELOAD });

			// Write elements ID unit into a separated string
			StringBuilder sb = new StringBuilder();
			for (String string : unitList) {
				if (sb.length() > 0) {
					sb.append(Commands.PRELOAD_SEPARATOR);
				}
				sb.append(string);
			}

			// Process
			BinaryResourceImpl resource = loadBinaryResource(sb.toString());
			if (resource.getContents().size() > 0) { // At least one object loaded
				// We only intend to load one EAnnotation to eContent of the resource (as root object)
				EAnnotation eannotation = (EAnnotation) resource.getContents().get(0);

				// Preloaded elements are present in references
				EList<EObject> references = eannotation.getReferences();
				for (EObject eObject : references) {
					// Resolve proxies and then put it in model, this will also populate idToEObjectMap
					EcoreUtil.resolve(eObject, this);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void doUnload() {
		super.doUnload();
		// Unloading also closes the bus, so this resource cannot fetch again afterwards.
		bus.disconnect();
	}

	@Override
	protected boolean useIDAttributes() {
		// False leaves ID lookups to the ID map and getID rather than to ID attributes.
		return false;
	}
}
