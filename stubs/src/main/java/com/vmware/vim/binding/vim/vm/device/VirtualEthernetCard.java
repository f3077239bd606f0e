// Stand-in for the VIM binding data object vim.vm.device.VirtualEthernetCard (data only).
package com.vmware.vim.binding.vim.vm.device;

import com.vmware.vim.binding.vim.dvs.PortConnection;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class VirtualEthernetCard extends VirtualDevice {
   /**
    * Unlike the API type, this card has no macAddress or wakeOnLanEnabled.
    */
   private String addressType;

   @Getter
   @Setter
   public static class NetworkBackingInfo extends VirtualDevice.DeviceBackingInfo {
      private ManagedObjectReference network;
   }

   public static class LegacyNetworkBackingInfo extends VirtualDevice.DeviceBackingInfo {
   }

   @Getter
   @Setter
   public static class DistributedVirtualPortBackingInfo extends VirtualDevice.BackingInfo {
      private PortConnection port;
   }

   @Getter
   @Setter
   public static class OpaqueNetworkBackingInfo extends VirtualDevice.BackingInfo {
      private String opaqueNetworkId;
      private String opaqueNetworkType;
   }
}
