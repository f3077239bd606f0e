// Stand-in for the VMODL fault vmodl.RuntimeFault (unchecked).
package com.vmware.vim.binding.vmodl;

public class RuntimeFault extends MethodFault {
   public RuntimeFault() {
   }

   public RuntimeFault(String message) {
      super(message);
   }
}
