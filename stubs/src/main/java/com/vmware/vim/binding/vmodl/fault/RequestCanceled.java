// Stand-in for the VMODL fault vmodl.fault.RequestCanceled (unchecked).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.RuntimeFault;

public class RequestCanceled extends RuntimeFault {
   public RequestCanceled() {
   }

   public RequestCanceled(String message) {
      super(message);
   }
}
