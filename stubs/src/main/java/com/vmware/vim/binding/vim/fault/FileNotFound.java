// Stand-in for the VIM fault vim.fault.FileNotFound (unchecked).
package com.vmware.vim.binding.vim.fault;

public class FileNotFound extends FileFault {
   public FileNotFound() {
   }

   public FileNotFound(String message) {
      super(message);
   }
}
