/*
 * Wraps a ProxyRegistry to turn Rhapsody elements into proxy model elements, reaching the resolve
 * call through an inner ProxyObject subclass.
 */
package com.dorlenex.mdw.metamodel.rhapsody.io.embedded.server;

import com.dorlenex.mdw.metamodel.rhapsody.Application;
import com.dorlenex.mdw.metamodel.rhapsody.ModelElement;
import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyObject;
import com.dorlenex.mdw.metamodel.rhapsody.proxy.ProxyRegistry;
import com.telelogic.rhapsody.core.IRPModelElement;

/**
 * Resolves Rhapsody elements to their model proxies.
 * 
 */
public class Resolver {

   private final ResolverHook hook;
   private final ProxyRegistry registry;

   private class ResolverHook extends ProxyObject {


      public ResolverHook(ProxyRegistry registry) {
         // Sets the registry field inherited from ProxyObject, not Resolver's own field.
         this.registry = registry;
      }

      public Object callResolve(IRPModelElement e) {
         return resolve(e);
      }
   }

   public Resolver(ProxyRegistry registry) {
      this.hook = new ResolverHook(registry);
      this.registry = registry;
   }

   /**
    * Any result that is not a ModelElement, null included, comes back as null.
    */
   public ModelElement resolve(IRPModelElement e) {
      Object resolved = hook.callResolve(e);
      if (resolved instanceof ModelElement) {
         return (ModelElement) resolved;
      } else {
         return null;
      }
   }

   public Application getApplication() {
      return getRegistry().getMDWApplication();
   }

   public ProxyRegistry getRegistry() {
      return registry;
   }

   /**
    * Empties the registry's model and object cache, then allows resolving again. Server calls this
    * before every command.
    */
   public void prepare() {
      this.getRegistry().getModel().clear();
      this.getRegistry().getObjects().clear();
      this.getRegistry().setResolvingAllowed();
   }

}
