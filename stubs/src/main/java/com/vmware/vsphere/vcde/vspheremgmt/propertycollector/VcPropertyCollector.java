// Stand-in for vcde's property collector of one vCenter: tells the listeners of a VM, on the
// collector's own thread, when the VM is destroyed or a registered property of it changes.
package com.vmware.vsphere.vcde.vspheremgmt.propertycollector;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.query.PropertyCollector;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.Vcenter;

public class VcPropertyCollector implements Vcenter.Observer {
   private final ExecutorService thread = Executors.newSingleThreadExecutor(
         new ThreadFactoryBuilder().setNameFormat("property-collector-%d").setDaemon(true).build());
   private final Set<String> deleteTypes = ConcurrentHashMap.newKeySet();
   private final Set<String> properties = ConcurrentHashMap.newKeySet();
   private final Map<ManagedObjectReference, Set<DeleteListener>> deleteListeners =
         new ConcurrentHashMap<>();
   private final Map<ManagedObjectReference, Set<ModifyListener>> modifyListeners =
         new ConcurrentHashMap<>();

   public void registerDelete(Class<?> type) {
      deleteTypes.add(type.getSimpleName());
   }

   public void registerProperties(Class<?> type, String[] propertyPaths) {
      for (String path : propertyPaths) {
         properties.add(type.getSimpleName() + "/" + path);
      }
   }

   public void listenForDelete(DeleteListener listener, ManagedObjectReference moRef) {
      deleteListeners.computeIfAbsent(moRef, k -> ConcurrentHashMap.newKeySet()).add(listener);
   }

   public void listenForModifications(ModifyListener listener, ManagedObjectReference moRef) {
      modifyListeners.computeIfAbsent(moRef, k -> ConcurrentHashMap.newKeySet()).add(listener);
   }

   public void stopListenForDelete(DeleteListener listener, ManagedObjectReference moRef) {
      deleteListeners.getOrDefault(moRef, ConcurrentHashMap.newKeySet()).remove(listener);
   }

   public void stopListeningForModifications(ModifyListener listener,
         ManagedObjectReference moRef) {
      modifyListeners.getOrDefault(moRef, ConcurrentHashMap.newKeySet()).remove(listener);
   }

   @Override
   public void deleted(ManagedObjectReference moRef) {
      if (deleteTypes.contains(moRef.getType())) {
         for (DeleteListener listener : deleteListeners.getOrDefault(moRef, Set.of())) {
            thread.execute(() -> listener.objectDeleted(moRef));
         }
      }
   }

   @Override
   public void modified(ManagedObjectReference moRef, String property, Object value) {
      if (properties.contains(moRef.getType() + "/" + property)) {
         for (ModifyListener listener : modifyListeners.getOrDefault(moRef, Set.of())) {
            thread.execute(() -> listener.objectModified(moRef, property, value,
                  PropertyCollector.Change.Op.assign));
         }
      }
   }
}
