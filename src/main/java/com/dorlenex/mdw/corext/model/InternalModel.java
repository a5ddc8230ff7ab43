/*
 * The model type that Metamodel.createModel makes, adding listener registration to Model.
 */
package com.dorlenex.mdw.corext.model;

import com.dorlenex.mdw.core.model.Metamodel;
import com.dorlenex.mdw.core.model.Model;

public class InternalModel extends Model {

	public InternalModel(Metamodel metamodel) {
		super(metamodel);
	}

	public void addModelListener(ModelListener listener) {
		listeners.add(listener);
	}
}
