// Stand-in for the VIM fault vim.fault.InvalidDatastore (unchecked).
package com.vmware.vim.binding.vim.fault;

public class InvalidDatastore extends VimFault {
   public InvalidDatastore() {
   }

   public InvalidDatastore(String message) {
      super(message);
   }
}
