/*
 * Stand-in for the modeling tool's Java API (a host program, not rebuilt): only the members that
 * this project calls, over a model read from a text file. See RhapsodyAppServer and the README.
 */
package com.telelogic.rhapsody.core;

import java.util.List;

public interface IRPCollection {

	/**
	 * @param index 1-based
	 */
	Object getItem(int index);

	@SuppressWarnings("rawtypes")
	List toList();
}
