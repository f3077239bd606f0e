// Stand-in for the VIM managed object vim.ResourcePool.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface ResourcePool {

   void getName(BlockingFuture<String> result);

   void getOwner(BlockingFuture<ManagedObjectReference> result);
}
