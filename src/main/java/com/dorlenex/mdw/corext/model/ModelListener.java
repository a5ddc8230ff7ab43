/*
 * Callbacks from Model: one per object added or removed, and modelChanged after a successful read.
 */
package com.dorlenex.mdw.corext.model;

import com.dorlenex.mdw.core.model.MDWObject;
import com.dorlenex.mdw.core.model.Model;

public interface ModelListener {

	void objectAdded(Model model, MDWObject object);

	void objectRemoved(Model model, MDWObject object);

	void modelChanged(Model model);
}
