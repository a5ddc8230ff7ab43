/*
 * Stand-in for the modeling tool's Java API (a host program, not rebuilt): only the members that
 * this project calls, over a model read from a text file. See RhapsodyAppServer and the README.
 */
package com.telelogic.rhapsody.core;

public interface IRPModelElement {

	String getGUID();

	String getMetaClass();

	IRPProject getProject();

	/**
	 * @return the element's own property, else the site's, else the factory's; null when none
	 */
	String getPropertyValue(String key);
}
