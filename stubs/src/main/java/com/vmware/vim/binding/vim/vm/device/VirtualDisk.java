// Stand-in for the VIM binding data object vim.vm.device.VirtualDisk (data only).
package com.vmware.vim.binding.vim.vm.device;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualDisk extends VirtualDevice {
   private long capacityInBytes;

   /**
    * Unlike the API type, this backing has no diskMode, thinProvisioned or parent.
    */
   public static class FlatVer2BackingInfo extends VirtualDevice.FileBackingInfo {
   }

   public static class SeSparseBackingInfo extends VirtualDevice.FileBackingInfo {
   }

   public static class RawDiskMappingVer1BackingInfo extends VirtualDevice.FileBackingInfo {
   }

   public static class LocalPMemBackingInfo extends VirtualDevice.FileBackingInfo {
   }
}
