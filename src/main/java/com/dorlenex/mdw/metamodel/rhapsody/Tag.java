/*
 * Model element whose value specification is read as a list of name-value properties.
 */
package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;

public class Tag extends ModelElement {

	public MDWEList<Property> getValueSpecification() {
		return getList("valueSpecification");
	}
}
