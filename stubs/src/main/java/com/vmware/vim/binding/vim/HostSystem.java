// Stand-in for the VIM managed object vim.HostSystem.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vim.host.RuntimeInfo;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface HostSystem {

   enum PowerState {
      poweredOn, poweredOff, standBy, unknown
   }

   enum ConnectionState {
      connected, disconnected, notResponding
   }

   void getName(BlockingFuture<String> result);

   void getParent(BlockingFuture<ManagedObjectReference> result);

   void getRuntime(BlockingFuture<RuntimeInfo> result);
}
