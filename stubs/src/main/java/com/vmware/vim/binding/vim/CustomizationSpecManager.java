// Stand-in for the VIM managed object vim.CustomizationSpecManager.
package com.vmware.vim.binding.vim;

import com.vmware.vim.vmomi.core.impl.BlockingFuture;

public interface CustomizationSpecManager {

   void get(String name, BlockingFuture<CustomizationSpecItem> result);
}
