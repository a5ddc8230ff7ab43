package com.dorlenex.mdw.metamodel.rhapsody.util;

import java.util.List;

/**
 * A resource that loads the whole model, or the given units, at once.
 */
public interface PreloadResource {

	void preload();

	/**
	 * Units are named by GUID; only the elements of those units are loaded.
	 */
	void preload(List<String> unitList);
}
