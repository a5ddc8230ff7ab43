/*
 * Model element whose variation points are read as a list of name-value properties.
 */
package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;

public class Component extends ModelElement {

	public MDWEList<Property> getVariationPoints() {
		return getList("variationPoints");
	}
}
