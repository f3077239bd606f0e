// Stand-in for the VIM managed object vim.VirtualMachine.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.vm.CloneSpec;
import com.vmware.vim.binding.vim.vm.ConfigInfo;
import com.vmware.vim.binding.vim.vm.FileLayoutEx;
import com.vmware.vim.binding.vim.vm.RuntimeInfo;
import com.vmware.vim.binding.vim.vm.SnapshotInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface VirtualMachine {

   enum PowerState {
      poweredOff, poweredOn, suspended
   }

   void getName(BlockingFuture<String> result);

   void getParent(BlockingFuture<ManagedObjectReference> result);

   void getParentVApp(BlockingFuture<ManagedObjectReference> result);

   void getConfig(BlockingFuture<ConfigInfo> result);

   void getRuntime(BlockingFuture<RuntimeInfo> result);

   void getResourcePool(BlockingFuture<ManagedObjectReference> result);

   void getSnapshot(BlockingFuture<SnapshotInfo> result);

   void getLayoutEx(BlockingFuture<FileLayoutEx> result);

   void getDatastore(BlockingFuture<ManagedObjectReference[]> result);

   void getNetwork(BlockingFuture<ManagedObjectReference[]> result);

   void clone(ManagedObjectReference folder, String name, CloneSpec spec,
         BlockingFuture<ManagedObjectReference> result);

   void rename(String newName, BlockingFuture<ManagedObjectReference> result);

   void destroy(BlockingFuture<ManagedObjectReference> result);

   void powerOff(BlockingFuture<ManagedObjectReference> result);

   void markAsTemplate(BlockingFuture<Void> result);

   void markAsVirtualMachine(ManagedObjectReference pool, ManagedObjectReference host,
         BlockingFuture<Void> result);

   void createSnapshot(String name, String description, boolean memory, boolean quiesce,
         BlockingFuture<ManagedObjectReference> result);
}
