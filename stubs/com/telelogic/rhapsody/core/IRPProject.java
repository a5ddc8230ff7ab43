/*
 * Stand-in for the modeling tool's Java API (a host program, not rebuilt): only the members that
 * this project calls, over a model read from a text file. See RhapsodyAppServer and the README.
 */
package com.telelogic.rhapsody.core;

public interface IRPProject extends IRPModelElement {

	/**
	 * @return the element of that GUID in this project, or null
	 */
	IRPModelElement findElementByGUID(String guid);
}
