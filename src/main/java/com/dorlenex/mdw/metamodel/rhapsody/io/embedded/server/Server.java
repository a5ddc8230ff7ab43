/*
 * Runs a helper process that answers a client over a MemoryBus with binary-serialized proxies of
 * the running Rhapsody model. main splits the bus file from the secret, and startServer registers
 * the secret and starts run. run loops on commands until the client sends null: one-byte commands
 * ask for the application, a preload or a property, and any longer one is an element ID. Proxies
 * come from a lazily built on-demand model whose listener puts each new object into its own
 * EmbeddedServerResourceImpl, so marshalling can save it. Every handler sends its reply through
 * exchange and gets back the next command.
 */
package com.dorlenex.mdw.metamodel.rhapsody.io.embedded.server;

import com.dorlenex.mdw.core.CoreException;
import com.dorlenex.mdw.core.MDWorkbench;
import com.dorlenex.mdw.core.MDWorkbenchFactory;
import com.dorlenex.mdw.core.model.MDWObject;
import com.dorlenex.mdw.core.model.Metamodel;
import com.dorlenex.mdw.core.model.Model;
import com.dorlenex.mdw.core.model.emf.MDWEList;
import com.dorlenex.mdw.corext.model.InternalModel;
import com.dorlenex.mdw.corext.model.ModelListener;
import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.Component;
import com.dorlenex.mdw.metamodel.rhapsody.Diagram;
import com.dorlenex.mdw.metamodel.rhapsody.GraphElement;
import com.dorlenex.mdw.metamodel.rhapsody.Instance;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
import com.dorlenex.mdw.metamodel.rhapsody.RhapsodyPackage;
import com.dorlenex.mdw.metamodel.rhapsody.Tag;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.Commands;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.MemoryBus;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.ShareID;
import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyPreloader;
import com.dorlenex.mdw.rhapsody.api.utils.RhapsodyAccessor;
import com.dorlenex.tau.licensing.XMIApplicationProvider;
import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPModelElement;
import com.telelogic.rhapsody.core.IRPProject;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EAnnotation;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EcoreFactory;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;

/**
 * Embedded Rhapsody model reader server, answering element requests over a memory bus.
 * 
 */
public class Server {

   /**
    * Only additions matter here: each added proxy needs a resource before marshalling can save it.
    */
   private final class ProxyModelListener implements ModelListener {

      @Override
      public void objectRemoved(Model model, MDWObject object) {
         // Nothing to do
      }

      @Override
      public void objectAdded(Model model, MDWObject object) {
         attachToResource(object);
      }

      @Override
      public void modelChanged(Model model) {
         // Nothing to do
      }
   }

   private final ProxyModelListener proxyModelListener = new ProxyModelListener();
   private final IRPApplication application;
   private Metamodel metamodel;
   private Resolver resolver;
   private MDWorkbench mdw;
   private MemoryBus server;
   /**
    * Lazy cache from project GUID to 1-based project position, rebuilt by getProjectIndex.
    */
   private Map<String, Integer> projectGUIDToIndex;

   private Server(File connection, IRPApplication application) throws CoreException {
      try {
         // Any failure to create the bus becomes a CoreException, which startServer reports to
         // Rhapsody's output window.
         this.server = MemoryBus.createServer(connection);
         this.application = application;
      } catch (Exception e) {
         if (server != null) {
            server.disconnect();
         }
         throw new CoreException("Unexpected error when starting server", e);
      }
   }

   public void run() throws CoreException {
      try {
         // connect returns the first command; a null command ends the loop.
         byte[] command = this.server.connect();
         while (command != null) {
            // Clears the proxy cache before each command, so each request starts with an empty
            // registry. The first call also builds the resolver.
            getResolver().prepare();
            if (command.length == 1) {
               switch (command[0]) {
                  case Commands.GET_APPLICATION:
                     command = commandGetApplication();
                     break;
                  case Commands.PRELOAD:
                     command = commandPreload();
                     break;
                  case Commands.GET_PROPERTY:
                     command = commandProperty();
                     break;
               }
            } else {
               // Multi-byte commands are element ID literals in MemoryBus.CHARSET.
               command = commandGetElement(command);
            }
         }
         // The client quit: release the bus (on a timeout the bus has released itself already).
         this.server.disconnect();
      } catch (TimeoutException e) {
         return;
      } catch (Exception e) {
         if (this.server != null) {
            this.server.disconnect();
         }
         throw new CoreException("Unexpected error when running server", e);
      }
   }

   private Resolver getResolver() throws CoreException {
      if (this.resolver == null) {
         createResolver();
      }
      return this.resolver;
   }

   /**
    * Builds the on-demand proxy model and takes its first Application instance. Without one, the
    * resolver stays null.
    */
   private void createResolver() throws CoreException {
      Model internalModel = createProxyModel();
      // createProxyModel adds the listener before this read, so any objects added during the read
      // already pass through it.
      readProxyModel(internalModel);
      Application proxyApplication = (Application) internalModel.getInstances(RhapsodyPackage.eINSTANCE.getApplication()).first();
      if (proxyApplication != null) {
         this.resolver = new Resolver(proxyApplication.getRegistry());
      }
   }

   private void readProxyModel(Model internalModel) throws CoreException {
      Map<String, Object> options = new HashMap<>();
      options.put("activeApplication", this.application);
      internalModel.read("Rhapsody On-Demand", "", options);
   }

   private Model createProxyModel() throws CoreException {
      Model internalModel = getMetamodel().createModel();
      ((InternalModel) internalModel).addModelListener(proxyModelListener);
      return internalModel;
   }

   private Metamodel getMetamodel() throws CoreException {
      if (this.metamodel == null) {
         this.metamodel = getMDW().getMetamodelManager().getMetamodel(RhapsodyPackage.eINSTANCE);
      }
      return this.metamodel;
   }

   private MDWorkbench getMDW() throws CoreException {
      if (this.mdw == null) {
         this.mdw = MDWorkbenchFactory.create("tau.xmi");
      }
      return this.mdw;
   }

   /**
    * A ShareID literal carries a project GUID and an element GUID. When the element part is null
    * or equal to the project part, the literal names the project itself. Otherwise the project
    * looks up the element GUID.
    */
   private IRPModelElement findElementByID(String idLiteral) {
      ShareID id = new ShareID(idLiteral);
      IRPProject project = getProjectFromIndex(id.getProjectIndex());
      if (id.getElementID() == null || id.getProjectIndex().equals(id.getElementID())) {
         return project;
      }
      return project.findElementByGUID(id.getElementID());
   }

   private IRPProject getProjectFromIndex(String index) {
      // getItem takes the 1-based position, so the GUID goes through getProjectIndex first.
      return (IRPProject) this.application.getProjects().getItem(getProjectIndex(index));
   }

   private byte[] commandGetElement(byte[] command) throws IOException, TimeoutException, CoreException {
      // Decodes the ID, resolves it to a proxy, serializes it and sends it; the reply is the
      // client's next command.
      return this.server.exchange(marshalling(resolve(new String(command, MemoryBus.CHARSET))));
   }

   private EObject resolve(String idLiteral) throws CoreException {
      // The literal UNIQUE_APPLICATION stands for the application proxy rather than a model
      // element. The method uses the resolver field directly, which run has already set up through
      // getResolver.
      if ("UNIQUE_APPLICATION".equals(idLiteral)) {
         return this.resolver.getApplication();
      }
      return this.resolver.resolve(findElementByID(idLiteral));
   }

   private byte[] commandGetApplication() throws IOException, TimeoutException, CoreException {
      return this.server.exchange(marshalling(this.resolver.getApplication()));
   }

   private byte[] commandPreload() throws IOException, TimeoutException, CoreException {
      // Sends GET_PROPERTY and takes the reply as the list of units, separated by
      // PRELOAD_SEPARATOR. The property command uses the same exchange for each argument.
      String unitStrings = new String(this.server.exchange(new byte[]{Commands.GET_PROPERTY}), MemoryBus.CHARSET);
      // An empty string names no unit, which preloads the whole model.
      List<String> unitList = unitStrings.isEmpty() ? Arrays.asList() : Arrays.asList(unitStrings.split(Commands.PRELOAD_SEPARATOR));
      Model model = this.resolver.getRegistry().getModel();
      // The annotation is only a holder whose references list every model instance, so one save
      // sends them all.
      EAnnotation referenceHandler = EcoreFactory.eINSTANCE.createEAnnotation();
      try {
         this.resolver.getApplication();
         ProxyPreloader preloader = new ProxyPreloader(model);
         if (unitList.isEmpty()) {
            preloader.preload();
         } else {
            preloader.preload(unitList);
         }
         // This step is skipped when preloading throws, and the client then gets an annotation
         // without references.
         referenceHandler.getReferences().addAll(model.getInstances());
      } catch (CoreException e) {
         e.printStackTrace();
      }
      // marshalling saves through eResource(), so the holder needs a resource. The referenced
      // proxies stay in their own resources and are written as references rather than as contents.
      new EmbeddedServerResourceImpl().getContents().add(referenceHandler);
      return this.server.exchange(marshalling(referenceHandler));
   }

   private byte[] commandProperty() throws IOException, TimeoutException, CoreException {
      // Two more round trips fetch the arguments: each sends GET_PROPERTY, and the reply is first
      // the element ID, then the property key.
      String elementID = new String(this.server.exchange(new byte[]{Commands.GET_PROPERTY}), MemoryBus.CHARSET);
      String key = new String(this.server.exchange(new byte[]{Commands.GET_PROPERTY}), MemoryBus.CHARSET);

      EObject element = resolve(elementID);
      if (element instanceof ModelElement) {
         String propertyValue = ((ModelElement) element).getProperty(key);
         if (propertyValue != null) {
            return this.server.exchange(propertyValue.getBytes(MemoryBus.CHARSET));
         }
      }
      // NULL_ARRAY answers both an element that is not a ModelElement and a property with no
      // value.
      return this.server.exchange(Commands.NULL_ARRAY);
   }

   /**
    * Start of the helper MDWorbenchOnDemandServer: args[0] is "&lt;bus file&gt;|&lt;secret&gt;".
    */
   public static void main(String[] args) {
      // Splits at the last '|', so the bus file path may itself contain '|' but the secret may
      // not. Example: "a|b|s" gives file "a|b" and secret "s". Without any '|', the separator is
      // -1 and substring throws.
      int separator = args[0].lastIndexOf('|');
      IRPApplication application = RhapsodyAccessor.getApplication(System.getProperty("os.name").startsWith("Linux"));
      startServer(new File(args[0].substring(0, separator)), application, args[0].substring(separator + 1));
   }

   public static void startServer(File connection, IRPApplication application, Object secret) {
      try {
         // The secret is registered with the application before the bus is created.
         XMIApplicationProvider.setSecret(secret, application);
         new Server(connection, application).run();
      } catch (CoreException e) {
         // Only CoreException is caught; its message goes to Rhapsody's "Log" output window.
         application.writeToOutputWindow("Log", "Error when initializing embedded reader : " + e.getMessage() + "\n");
      }
   }

   private byte[] marshalling(EObject proxyObject) throws IOException, CoreException {
      ByteArrayOutputStream stream = new ByteArrayOutputStream(800);
      BufferedOutputStream buffer = new BufferedOutputStream(stream);
      Map<String, Object> options = new HashMap<>();
      // A null proxy, as when resolve finds no model element, is answered with an empty array.
      if (proxyObject != null) {
         // Related objects are added to the proxy's resource first, so the one save writes them
         // too.
         resolveNonModelElementReferences(proxyObject);
         proxyObject.eResource().save(buffer, options);
      }
      // Without this flush, bytes still held by the BufferedOutputStream would be missing from the
      // array.
      buffer.flush();
      return stream.toByteArray();
   }

   /**
    * Each object gets a separate resource, all with the same URI. This gives it the eResource()
    * that marshalling saves and the unique-ID fragments of EmbeddedServerResourceImpl.
    */
   private void attachToResource(MDWObject mdwObject) {
      URI uri = URI.createURI(MemoryBus.RESOURCE_URI);
      Resource resource = new EmbeddedServerResourceImpl(uri);
      resource.getContents().add(mdwObject);
   }

   /**
    * Maps a project GUID to its 1-based position, matching the indexing used by getItem. The map
    * is built on first use and built again for a GUID it lacks, as for a project opened since. A
    * GUID still unknown gives null, and unboxing it throws NullPointerException.
    */
   private int getProjectIndex(String guid) {
      // Rebuilds from scratch on first use or on an unknown GUID; the order of the list from
      // toList gives the positions.
      if (this.projectGUIDToIndex == null || !this.projectGUIDToIndex.containsKey(guid)) {
         this.projectGUIDToIndex = new HashMap<>();
         List<IRPProject> list = this.application.getProjects().toList();
         for (int i = 0; i < list.size(); i++) {
            this.projectGUIDToIndex.put(list.get(i).getGUID(), i + 1);
         }

      }
      return this.projectGUIDToIndex.get(guid);
   }

   /**
    * Adds to the proxy's resource the objects it uses that are not resolved as model elements:
    * properties, attribute values, diagram elements with their graphical properties, tag value
    * specifications and variation points. The checks are not exclusive, so a proxy that is several
    * of these types gets each group.
    */
   private void resolveNonModelElementReferences(EObject proxyObject) {
      Resource resource = proxyObject.eResource();
      if (proxyObject instanceof Application) {
         resource.getContents().addAll(((Application) proxyObject).getFactoryProperties());
         resource.getContents().addAll(((Application) proxyObject).getSiteProperties());

      }
      if (proxyObject instanceof ModelElement) {
         resource.getContents().addAll(((ModelElement) proxyObject).getProperties());
      }
      if (proxyObject instanceof Instance) {
         resource.getContents().addAll(((Instance) proxyObject).getAttributeValues());
      }
      if (proxyObject instanceof Diagram) {
         MDWEList graphicalElements = ((Diagram) proxyObject).getGraphicalElements();
         resource.getContents().addAll(graphicalElements);
         // Each element of getGraphicalElements is cast to GraphElement; any other type would
         // throw ClassCastException.
         for (Object object : graphicalElements) {
            resource.getContents().addAll(((GraphElement) object).getGraphicalProperties());
         }
      }
      if (proxyObject instanceof Tag) {
         MDWEList valueSpecifications = ((Tag) proxyObject).getValueSpecification();
         resource.getContents().addAll(valueSpecifications);
      }
      if (proxyObject instanceof Component) {
         resource.getContents().addAll(((Component) proxyObject).getVariationPoints());
      }
   }

   private Resource unmarshalling(byte[] binary) throws IOException {
      BinaryResourceImpl resource = new BinaryResourceImpl();
      resource.load(new ByteArrayInputStream(binary), null);
      return resource;
   }

}
