// Stand-in for vcde's borrowed vCenter session: hands out managed object views of the in-memory
// vCenter and monitors its tasks.
package com.vmware.vsphere.vcde.vspheremgmt.session;

import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vim.binding.vim.ClusterComputeResource;
import com.vmware.vim.binding.vim.ComputeResource;
import com.vmware.vim.binding.vim.CustomizationSpecManager;
import com.vmware.vim.binding.vim.Datastore;
import com.vmware.vim.binding.vim.DistributedVirtualSwitch;
import com.vmware.vim.binding.vim.HostSystem;
import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vim.ResourcePool;
import com.vmware.vim.binding.vim.Task;
import com.vmware.vim.binding.vim.VirtualMachine;
import com.vmware.vim.binding.vim.dvs.DistributedVirtualPortgroup;
import com.vmware.vim.binding.vim.host.DatastoreBrowser;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;

import standin.Vcenter;

public class VcVimHandle implements AutoCloseable {
   private final Stubs stubs;

   public VcVimHandle(Vcenter vcenter) {
      this.stubs = new Stubs(vcenter);
   }

   public <T> T getManagedObject(Class<T> type, ManagedObjectReference moRef) {
      return stubs.vcenter.view(type, moRef);
   }

   public Stubs getInventory() {
      return stubs;
   }

   public Stubs getSvc() {
      return stubs;
   }

   public Stubs getVcStubFactory() {
      return stubs;
   }

   public <T> ListenableFuture<T> monitorTask(ManagedObjectReference task) {
      return stubs.vcenter.monitorTask(task, null);
   }

   public <T> ListenableFuture<T> monitorTask(ManagedObjectReference task,
         TaskProgressListener listener) {
      return stubs.vcenter.monitorTask(task, listener);
   }

   @Override
   public void close() {
   }

   /** The inventory, service and stub factory of the session in one. */
   public static class Stubs {
      private final Vcenter vcenter;

      Stubs(Vcenter vcenter) {
         this.vcenter = vcenter;
      }

      public Stubs getStubFactory() {
         return this;
      }

      public VirtualMachine getVm(ManagedObjectReference moRef) {
         return vcenter.view(VirtualMachine.class, moRef);
      }

      public ResourcePool getResourcePool(ManagedObjectReference moRef) {
         return vcenter.view(ResourcePool.class, moRef);
      }

      public ClusterComputeResource getCluster(ManagedObjectReference moRef) {
         return vcenter.view(ClusterComputeResource.class, moRef);
      }

      public ComputeResource getComputeResource(ManagedObjectReference moRef) {
         return vcenter.view(ComputeResource.class, moRef);
      }

      public HostSystem getHostSystem(ManagedObjectReference moRef) {
         return vcenter.view(HostSystem.class, moRef);
      }

      public Task getTask(ManagedObjectReference moRef) {
         return vcenter.view(Task.class, moRef);
      }

      public Datastore getDatastore(ManagedObjectReference moRef) {
         return vcenter.view(Datastore.class, moRef);
      }

      public DatastoreBrowser getDatastoreBrowser(ManagedObjectReference moRef) {
         return vcenter.view(DatastoreBrowser.class, moRef);
      }

      public Network getNetwork(ManagedObjectReference moRef) {
         return vcenter.view(Network.class, moRef);
      }

      public DistributedVirtualPortgroup getDistributedVirtualPortgroup(
            ManagedObjectReference moRef) {
         return vcenter.view(DistributedVirtualPortgroup.class, moRef);
      }

      public DistributedVirtualSwitch getDvSwitch(ManagedObjectReference moRef) {
         return vcenter.view(DistributedVirtualSwitch.class, moRef);
      }

      public CustomizationSpecManager getCustomizationSpecManager() {
         return vcenter.view(CustomizationSpecManager.class, vcenter.getCustomizationSpecManager());
      }
   }
}
