// Stand-in for the VIM fault vim.fault.VimFault (unchecked).
package com.vmware.vim.binding.vim.fault;

import com.vmware.vim.binding.vmodl.MethodFault;

public class VimFault extends MethodFault {
   public VimFault() {
   }

   public VimFault(String message) {
      super(message);
   }
}
