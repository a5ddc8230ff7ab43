/*
 * Model element whose attribute values are read as a list of name-value properties.
 */
package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;

public class Instance extends ModelElement {

	public MDWEList<Property> getAttributeValues() {
		return getList("attributeValues");
	}
}
