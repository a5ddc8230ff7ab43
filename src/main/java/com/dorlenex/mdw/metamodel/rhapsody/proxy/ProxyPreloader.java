package com.dorlenex.mdw.metamodel.rhapsody.proxy;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPProject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;

/**
 * Loads the elements of a proxy model at once, so that they all stand in the model.
 */
public class ProxyPreloader {

	private final Application application;

	public ProxyPreloader(Model model) {
		// Null when the model holds no Application.
		this.application = (Application) model.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
	}

	/**
	 * Loads every element reachable from the application.
	 */
	public void preload() {
		// Only reaches what the proxies load, so before the registry allows resolving it stops at
		// the application's empty lists.
		load(application, new HashSet<>());
	}

	/**
	 * Loads every element reachable from each unit: a project, or an element found by its GUID in a
	 * project.
	 */
	public void preload(List<String> unitGUIDs) throws CoreException {
		// One set for all units, so an element shared by several units is loaded once.
		Set<EObject> loaded = new HashSet<>();
		for (String guid : unitGUIDs) {
			IRPModelElement unit = null;
			// Projects are searched in the tool's order; the first project that is the unit, or
			// holds it, wins.
			for (Object item : ((IRPApplication) application.rhapsodyObject).getProjects().toList()) {
				IRPProject project = (IRPProject) item;
				unit = guid.equals(project.getGUID()) ? project : project.findElementByGUID(guid);
				if (unit != null) {
					break;
				}
			}
			if (unit == null) {
				throw new CoreException("Unknown unit: " + guid);
			}
			load((EObject) application.resolve(unit), loaded);
		}
	}

	private void load(EObject object, Set<EObject> loaded) {
		// The set stops cycles and repeats, since the reference lists may lead back to an element
		// already visited.
		if (loaded.add(object)) {
			for (EReference reference : object.eClass().getEAllReferences()) {
				for (Object value : (List<?>) object.eGet(reference)) {
					// Only model elements are followed. Properties and graph elements appear in
					// the loaded lists, but their own features stay unloaded.
					if (value instanceof ModelElement) {
						load((EObject) value, loaded);
					}
				}
			}
		}
	}
}
