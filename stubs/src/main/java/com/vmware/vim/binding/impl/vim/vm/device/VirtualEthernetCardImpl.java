// Stand-in for the VIM binding implementation class impl.vim.vm.device.VirtualEthernetCardImpl (data only).
package com.vmware.vim.binding.impl.vim.vm.device;

import com.vmware.vim.binding.vim.vm.device.VirtualEthernetCard;

public class VirtualEthernetCardImpl extends VirtualEthernetCard {

   public static class NetworkBackingInfoImpl extends VirtualEthernetCard.NetworkBackingInfo {
   }

   public static class DistributedVirtualPortBackingInfoImpl
         extends VirtualEthernetCard.DistributedVirtualPortBackingInfo {
   }

   public static class OpaqueNetworkBackingInfoImpl
         extends VirtualEthernetCard.OpaqueNetworkBackingInfo {
   }
}
