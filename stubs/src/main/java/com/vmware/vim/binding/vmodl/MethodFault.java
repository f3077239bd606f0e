// Stand-in for the VMODL base fault vmodl.MethodFault (unchecked).
package com.vmware.vim.binding.vmodl;

public class MethodFault extends RuntimeException {
   public MethodFault() {
   }

   public MethodFault(String message) {
      super(message);
   }
}
