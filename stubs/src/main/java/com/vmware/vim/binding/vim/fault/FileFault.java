// Stand-in for the VIM fault vim.fault.FileFault (unchecked).
package com.vmware.vim.binding.vim.fault;

public class FileFault extends VimFault {
   public FileFault() {
   }

   public FileFault(String message) {
      super(message);
   }
}
