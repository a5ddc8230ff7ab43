/*
 * Caches one metamodel per EMF package for a workbench.
 */
package com.dorlenex.mdw.core;

import com.dorlenex.mdw.core.model.Metamodel;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EPackage;

/**
 * Hands out the metamodels of a workbench, each behind its licence checkout.
 */
public class MetamodelManager {

	private final MDWorkbench workbench;
	private final Map<EPackage, Metamodel> metamodels = new HashMap<>();

	MetamodelManager(MDWorkbench workbench) {
		this.workbench = workbench;
	}

	/**
	 * The checkout runs on every call, cached or not, so a refused licence throws
	 * SecurityException even for a metamodel handed out before; only a granted call reaches the
	 * cache.
	 */
	public Metamodel getMetamodel(EPackage ePackage) throws CoreException {
		workbench.getLicenseAdapter().checkoutMetamodel(ePackage.getName(), false);
		Metamodel metamodel = metamodels.get(ePackage);
		if (metamodel == null) {
			metamodel = new Metamodel(workbench, ePackage);
			metamodels.put(ePackage, metamodel);
		}
		return metamodel;
	}
}
