// Stand-in for the VIM fault vim.fault.NotFound (unchecked).
package com.vmware.vim.binding.vim.fault;

public class NotFound extends VimFault {
   public NotFound() {
   }

   public NotFound(String message) {
      super(message);
   }
}
