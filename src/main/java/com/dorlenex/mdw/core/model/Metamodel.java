package com.dorlenex.mdw.core.model;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.MDWorkbench;
import com.dorlenex.mdw.corext.model.InternalModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.eclipse.emf.ecore.EPackage;

/**
 * A metamodel of a workbench: its EMF package, and its connectors by name, read from
 * META-INF/mdw/&lt;ID&gt;.connectors (connector name = reader class).
 */
public class Metamodel {

	private final MDWorkbench workbench;
	private final EPackage ePackage;
	private final Properties connectors = new Properties();

	public Metamodel(MDWorkbench workbench, EPackage ePackage) throws CoreException {
		this.workbench = workbench;
		this.ePackage = ePackage;
		// The ID is the package name, so "rhapsody" reads /META-INF/mdw/rhapsody.connectors.
		try (InputStream in = Metamodel.class.getResourceAsStream("/META-INF/mdw/" + getID() + ".connectors")) {
			// Without that file the metamodel has no connectors, and every read fails as an
			// unknown connector.
			if (in != null) {
				connectors.load(in);
			}
		} catch (IOException e) {
			throw new CoreException("Cannot read the connectors of " + getID(), e);
		}
	}

	public MDWorkbench getWorkbench() {
		return workbench;
	}

	public String getID() {
		return ePackage.getName();
	}

	/**
	 * @return the class name of the reader registered under that connector name, or null
	 */
	public String getConnector(String name) {
		return connectors.getProperty(name);
	}

	public Model createModel() {
		return new InternalModel(this);
	}
}
