// Stand-in for the VIM managed object vim.VirtualApp.
package com.vmware.vim.binding.vim;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface VirtualApp extends ResourcePool {

   void getParentFolder(BlockingFuture<ManagedObjectReference> result);

   void getParentVApp(BlockingFuture<ManagedObjectReference> result);
}
