/*
 * Connects to the running tool, reads its model through a named connector and walks the result.
 * main takes the active tool application, registers a secret for it, builds a rhapsody model from
 * the "tau.xmi" workbench and reads it with that same tool passed as the "activeApplication"
 * option. It then prints the application's properties and each project tree through the two print
 * overloads, queries three project properties, and finally preloads and unloads the resource. The
 * unload comes last, after every print and query on the model.
 */
import com.dorlenex.mdw.core.MDWorkbenchFactory;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.Component;
import com.dorlenex.mdw.metamodel.rhapsody.Diagram;
import com.dorlenex.mdw.metamodel.rhapsody.GraphElement;
import com.dorlenex.mdw.metamodel.rhapsody.Instance;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
import com.dorlenex.mdw.metamodel.rhapsody.Property;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.dorlenex.mdw.metamodel.rhapsody.Tag;
import com.dorlenex.mdw.metamodel.rhapsody.util.PreloadResource;
import com.dorlenex.tau.licensing.XMIApplicationProvider;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.util.List;
import java.util.Map;

/**
 * Plays the host: registers the licence secret, reads the running tool's model through
 * "Rhapsody Embedded On-Demand" and prints it as it loads, element by element, from the server
 * process; then preloads and unloads.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		// The tool found here is used both for the secret and as the read option, so both refer to
		// the same running tool.
		IRPApplication tool = RhapsodyAppServer.getActiveRhapsodyApplication();
		XMIApplicationProvider.setSecret(XMIApplicationProvider.getSecret(tool), tool);
		// create throws CoreException when no registered provider has the ID "tau.xmi";
		// getMetamodel checks out the metamodel licence before returning the cached or new
		// metamodel.
		Model model = MDWorkbenchFactory.create("tau.xmi").getMetamodelManager().getMetamodel(RhapsodyPackage.eINSTANCE).createModel();
		// The connector name is looked up in the metamodel's connectors file, and the empty URI
		// reaches the reader unchanged.
		model.read("Rhapsody Embedded On-Demand", "", Map.of("activeApplication", tool));

		// getInstances keeps Application and its subclasses, and first() returns null when the
		// read added none.
		Application application = (Application) model.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
		System.out.println("Application");
		print("  factoryProperty", application.getFactoryProperties());
		print("  siteProperty", application.getSiteProperties());
		for (ModelElement project : application.getProjects()) {
			print(project, "  ");
		}
		// Assumes at least one project, since first() returns null on an empty list.
		ModelElement project = application.getProjects().first();
		System.out.println("getProperty(CG.Class.Language) = " + project.getProperty("CG.Class.Language"));
		System.out.println("getProperty(General.Model.Author) = " + project.getProperty("General.Model.Author"));
		// A property that is not set yields null, which prints as "null".
		System.out.println("getProperty(No.Such.Property) = " + project.getProperty("No.Such.Property"));

		((PreloadResource) application.eResource()).preload();
		// The count is a snapshot of the instances taken after the preload.
		System.out.println("Preloaded: " + model.getInstances().size() + " objects in the model");
		application.eResource().unload();
		System.out.println("Unloaded: the server quits");
	}

	/**
	 * Prints one line with metaclass name, name and unique ID, then the properties and the one
	 * subtype-specific list two spaces deeper; Instance, Tag, Component and Diagram each extend
	 * ModelElement directly, so at most one branch applies.
	 */
	private static void print(ModelElement element, String indent) {
		System.out.println(indent + element.eClass().getName() + " " + element.getName() + "  (" + element.eUniqueID() + ")");
		String inner = indent + "  ";
		print(inner + "property", element.getProperties());
		if (element instanceof Instance) {
			print(inner + "attributeValue", ((Instance) element).getAttributeValues());
		} else if (element instanceof Tag) {
			print(inner + "valueSpecification", ((Tag) element).getValueSpecification());
		} else if (element instanceof Component) {
			print(inner + "variationPoint", ((Component) element).getVariationPoints());
		} else if (element instanceof Diagram) {
			// Graph elements are not model elements, so they get a name line and their graphical
			// properties but no recursion.
			for (GraphElement graphElement : ((Diagram) element).getGraphicalElements()) {
				System.out.println(inner + "graphElement " + graphElement.getName());
				print(inner + "  graphicalProperty", graphElement.getGraphicalProperties());
			}
		}
		// Each nested element is printed at the inner indent, so every level of depth adds two
		// spaces.
		for (ModelElement nested : element.getNestedElements()) {
			print(nested, inner);
		}
	}

	/**
	 * Prints one line per property as label, name and value; an empty list prints nothing.
	 */
	private static void print(String label, List<Property> properties) {
		for (Property property : properties) {
			System.out.println(label + " " + property.getName() + " = " + property.getValue());
		}
	}
}
