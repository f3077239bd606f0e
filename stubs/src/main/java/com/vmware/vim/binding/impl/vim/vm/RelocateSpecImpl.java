// Stand-in for the VIM binding implementation class impl.vim.vm.RelocateSpecImpl (data only).
package com.vmware.vim.binding.impl.vim.vm;

import com.vmware.vim.binding.vim.vm.RelocateSpec;

public class RelocateSpecImpl extends RelocateSpec {

   public static class DiskLocatorImpl extends RelocateSpec.DiskLocator {
   }
}
