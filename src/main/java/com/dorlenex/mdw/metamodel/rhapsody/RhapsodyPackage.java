/*
 * Builds the rhapsody metamodel once in its private constructor through two helpers: one makes an
 * EClass bound to a Java class with string attributes, the other adds list references to an
 * EClass. The build order matters because each reference needs its target EClass to exist already.
 * Feature names must match the strings the model classes pass to getAttribute and getList, since
 * ProxyObject looks features up by name.
 */
package com.dorlenex.mdw.metamodel.rhapsody;

import com.dorlenex.mdw.core.model.emf.MDWEObjectImpl;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.impl.EFactoryImpl;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * The rhapsody metamodel, built in code and registered under its namespace URI when first used.
 * Every class is an EModelElement; every reference is many-valued and non-containment. Its factory
 * creates the Java class of each EClass.
 */
public class RhapsodyPackage extends EPackageImpl {

	public static final String eNS_URI = "http://www.dorlenex.com/mdw/rhapsody";

	/**
	 * The single instance through which ProxyObject and the model queries reach every EClass.
	 */
	public static final RhapsodyPackage eINSTANCE = new RhapsodyPackage();

	/**
	 * Kept in fields because getModelElement and getApplication expose them; the other EClasses
	 * are reachable only by name through the package.
	 */
	private final EClass modelElement;
	private final EClass application;

	private RhapsodyPackage() {
		super(eNS_URI, new EFactoryImpl() {
			@Override
			public EObject create(EClass eClass) {
				try {
					// The instance class is the Java class set in createClass; it needs a public
					// no-argument constructor and must extend MDWEObjectImpl, and a missing
					// constructor becomes an IllegalArgumentException.
					MDWEObjectImpl object = (MDWEObjectImpl) eClass.getInstanceClass().getConstructor().newInstance();
					// Sets the dynamic class so eClass() returns this EClass and its features are
					// found by name.
					object.eSetClass(eClass);
					return object;
				} catch (ReflectiveOperationException e) {
					throw new IllegalArgumentException("Cannot create " + eClass.getName(), e);
				}
			}
		});
		// The name is also the metamodel ID that Metamodel.getID returns, so it names the file
		// "rhapsody.connectors" and the metamodel licence checkout.
		setName("rhapsody");
		setNsPrefix("rhapsody");
		setNsURI(eNS_URI);
		// Property comes first because ModelElement, Application and GraphElement all reference
		// it.
		EClass property = createClass(Property.class, EcorePackage.Literals.EMODEL_ELEMENT, "name", "value");
		modelElement = createClass(ModelElement.class, EcorePackage.Literals.EMODEL_ELEMENT, "name");
		createReferences(modelElement, modelElement, "nestedElements");
		createReferences(modelElement, property, "properties");
		application = createClass(Application.class, EcorePackage.Literals.EMODEL_ELEMENT);
		createReferences(application, modelElement, "projects");
		createReferences(application, property, "factoryProperties", "siteProperties");
		EClass graphElement = createClass(GraphElement.class, EcorePackage.Literals.EMODEL_ELEMENT, "name");
		createReferences(graphElement, property, "graphicalProperties");
		// These four classes take modelElement as supertype, so they inherit name, nestedElements
		// and properties, and getInstances(modelElement) includes them.
		createReferences(createClass(Component.class, modelElement), property, "variationPoints");
		createReferences(createClass(Diagram.class, modelElement), graphElement, "graphicalElements");
		createReferences(createClass(Instance.class, modelElement), property, "attributeValues");
		createReferences(createClass(Tag.class, modelElement), property, "valueSpecification");
	}

	/**
	 * The EClass takes the Java class's simple name, so in ProxyObject a tool element whose
	 * metaclass is "Component" gets the Component class, while one whose metaclass matches no name
	 * falls back to ModelElement.
	 */
	private EClass createClass(Class<?> instanceClass, EClass superType, String... attributes) {
		EClass eClass = EcoreFactory.eINSTANCE.createEClass();
		eClass.setName(instanceClass.getSimpleName());
		eClass.setInstanceClass(instanceClass);
		// Each class gets exactly one supertype, either EModelElement or modelElement.
		eClass.getESuperTypes().add(superType);
		for (String name : attributes) {
			EAttribute attribute = EcoreFactory.eINSTANCE.createEAttribute();
			attribute.setName(name);
			// Every attribute is a single-valued string, which the getters cast to String.
			attribute.setEType(EcorePackage.Literals.ESTRING);
			eClass.getEStructuralFeatures().add(attribute);
		}
		// Adding it to the classifiers makes the class findable by name through getEClassifier.
		getEClassifiers().add(eClass);
		return eClass;
	}

	private void createReferences(EClass eClass, EClass type, String... names) {
		for (String name : names) {
			EReference reference = EcoreFactory.eINSTANCE.createEReference();
			reference.setName(name);
			reference.setEType(type);
			// The unbounded upper bound makes eGet return a list, which getList casts and
			// ProxyObject.load appends to; containment keeps its default of false, so referenced
			// objects get no container.
			reference.setUpperBound(EReference.UNBOUNDED_MULTIPLICITY);
			eClass.getEStructuralFeatures().add(reference);
		}
	}

	public EClass getModelElement() {
		return modelElement;
	}

	public EClass getApplication() {
		return application;
	}
}
