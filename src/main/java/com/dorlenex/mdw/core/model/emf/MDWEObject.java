package com.dorlenex.mdw.core.model.emf;

import com.dorlenex.mdw.core.model.MDWObject;

import org.eclipse.emf.ecore.EModelElement;

/**
 * An EMF model object with a unique ID, held apart from its features.
 */
public interface MDWEObject extends EModelElement, MDWObject {

	String eUniqueID();

	/**
	 * The ID is no EMF feature, so eGet and eSet never touch it.
	 */
	void eSetUniqueID(String uniqueID);
}
