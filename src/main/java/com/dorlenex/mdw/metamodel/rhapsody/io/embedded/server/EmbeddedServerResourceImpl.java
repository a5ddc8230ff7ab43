/*
 * Gives each EMF object in a binary resource its unique ID as URI fragment and, before each save,
 * copies that ID into an annotation on each contained EModelElement that has one. Both
 * getURIFragment and doSave go through handleUniqueID, which uses the storedEObjects set so that
 * each element is annotated at most once.
 */
package com.dorlenex.mdw.metamodel.rhapsody.io.embedded.server;

import com.dorlenex.mdw.core.model.emf.MDWEObject;
import com.dorlenex.mdw.core.util.StringUtils;
import com.dorlenex.mdw.metamodel.rhapsody.io.embedded.MemoryBus;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EModelElement;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.impl.BinaryResourceImpl;
import org.eclipse.emf.ecore.util.EcoreUtil;

/**
 * Binary EMF resource that uses each element's unique ID as its URI fragment and records that ID
 * as a MemoryBus.EANNOTATION_SOURCE annotation, so the ID still travels with the element after a
 * binary save.
 */
public class EmbeddedServerResourceImpl extends BinaryResourceImpl {

   /**
    * Holds the elements already handled, so repeated fragment lookups and saves don't set the
    * annotation again.
    */
   private final Set<EObject> storedEObjects = new HashSet<>();

   public EmbeddedServerResourceImpl() {
      super();
   }

   public EmbeddedServerResourceImpl(URI uri) {
      super(uri);
   }

   @Override
   public String getURIFragment(EObject eObject) {
      // Falls back to EMF's default fragment when the object has no non-empty unique ID.
      String id = handleUniqueID(eObject);
      if (id != null) {
         return id;
      } else {
         return super.getURIFragment(eObject);
      }
   }

   @Override
   protected void doSave(OutputStream outputStream, Map<?, ?> options) throws IOException {
      // Annotating first puts each ID into the saved bytes, even for elements never asked for a
      // fragment.
      storeIDs();
      super.doSave(outputStream, options);
   }

   private void storeIDs() {
      TreeIterator<EObject> allContents = getAllContents();
      while (allContents.hasNext()) {
         handleUniqueID(allContents.next());
      }
   }

   private String handleUniqueID(EObject eObject) {
      if (eObject instanceof MDWEObject) {
         String id = ((MDWEObject) eObject).eUniqueID();
         if (!StringUtils.isEmpty(id)) {
            // Objects that are not EModelElements still get their ID returned as fragment but
            // carry no annotation.
            if (storedEObjects.add(eObject) && (eObject instanceof EModelElement)) {
               EcoreUtil.setAnnotation((EModelElement) eObject, MemoryBus.EANNOTATION_SOURCE, MemoryBus.EANNOTATION_KEY_ID, id);
            }
            return id;
         }
      }
      return null;
   }

}
