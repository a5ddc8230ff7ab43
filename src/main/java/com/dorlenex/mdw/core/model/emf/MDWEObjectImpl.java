package com.dorlenex.mdw.core.model.emf;

import org.eclipse.emf.ecore.impl.EModelElementImpl;

/**
 * Base of the model objects: an EModelElement whose class is set with eSetClass, so that every
 * feature but its annotations is dynamic.
 */
public class MDWEObjectImpl extends EModelElementImpl implements MDWEObject {

	/**
	 * Null until eSetUniqueID; feature loading never fills it.
	 */
	private String uniqueID;

	@Override
	public String eUniqueID() {
		return uniqueID;
	}

	@Override
	public void eSetUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}
}
