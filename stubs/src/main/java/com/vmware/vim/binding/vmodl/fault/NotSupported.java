// Stand-in for the VMODL fault vmodl.fault.NotSupported (unchecked).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class NotSupported extends RuntimeFault {
   public NotSupported() {
   }

   public NotSupported(String message) {
      super(message);
   }
}
