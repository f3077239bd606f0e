// Stand-in for the VIM binding data object vim.vm.device.VirtualDevice (data only).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.Description;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

/**
 * Unlike the API type, this VirtualDevice has no controllerKey, unitNumber or connectable.
 */
@Getter
@Setter
public class VirtualDevice {
   private int key;
   private Description deviceInfo;
   private BackingInfo backing;

   public static class BackingInfo {
   }

   @Getter
   @Setter
   public static class FileBackingInfo extends BackingInfo {
      private String fileName;
      private ManagedObjectReference datastore;
   }

   @Getter
   @Setter
   public static class DeviceBackingInfo extends BackingInfo {
      private String deviceName;
   }
}
