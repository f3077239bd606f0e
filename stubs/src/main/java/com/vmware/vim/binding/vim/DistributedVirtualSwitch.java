// Stand-in for the VIM managed object vim.DistributedVirtualSwitch.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface DistributedVirtualSwitch {

   void getUuid(BlockingFuture<String> result);
}
