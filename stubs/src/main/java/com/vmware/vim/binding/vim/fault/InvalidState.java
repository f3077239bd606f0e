// Stand-in for the VIM fault vim.fault.InvalidState (unchecked).
package com.vmware.vim.binding.vim.fault;

public class InvalidState extends VimFault {
   public InvalidState() {
   }

   public InvalidState(String message) {
      super(message);
   }
}
