package com.dorlenex.mdw.core.model;

import org.eclipse.emf.ecore.EObject;

/**
 * The type of the objects that a model holds.
 */
public interface MDWObject extends EObject {
}
