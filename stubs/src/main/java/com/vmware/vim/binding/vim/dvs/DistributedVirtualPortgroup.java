// Stand-in for the VIM managed object vim.dvs.DistributedVirtualPortgroup.
package com.vmware.vim.binding.vim.dvs;

import com.vmware.vim.binding.vim.Network;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;
import lombok.Getter;
import lombok.Setter;

public interface DistributedVirtualPortgroup extends Network {

   /**
    * Unlike the API type, this ConfigInfo has no key, name or numPorts.
    */
   @Getter
   @Setter
   class ConfigInfo {
      private ManagedObjectReference distributedVirtualSwitch;
   }

   void getConfig(BlockingFuture<ConfigInfo> result);
}
