/*
 * Model element holding its graphical elements, each with its own graphical properties.
 */
package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEList;

public class Diagram extends ModelElement {

	public MDWEList<GraphElement> getGraphicalElements() {
		return getList("graphicalElements");
	}
}
