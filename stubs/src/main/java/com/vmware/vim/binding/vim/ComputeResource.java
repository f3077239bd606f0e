// Stand-in for the VIM managed object vim.ComputeResource.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface ComputeResource {

   void getName(BlockingFuture<String> result);

   void getResourcePool(BlockingFuture<ManagedObjectReference> result);
}
