// Stand-in for the VIM binding data object vim.vm.RelocateSpec (data only).
package com.vmware.vim.binding.vim.vm;

import com.vmware.vim.binding.vim.ServiceLocator;
import com.vmware.vim.binding.vim.vm.device.VirtualDeviceSpec;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RelocateSpec {
   private ServiceLocator service;
   private ManagedObjectReference folder;
   private ManagedObjectReference datastore;
   private ManagedObjectReference pool;
   private ManagedObjectReference host;
   private DiskLocator[] disk;
   private VirtualDeviceSpec[] deviceChange;
   private ProfileSpec[] profile;

   /**
    * Unlike the API type, this DiskLocator has no diskMoveType or diskBackingInfo.
    */
   @Getter
   @Setter
   public static class DiskLocator {
      private int diskId;
      private ManagedObjectReference datastore;
      private ProfileSpec[] profile;
   }
}
