// Stand-in for the VMODL fault vmodl.fault.ManagedObjectNotFound (unchecked).
package com.vmware.vim.binding.vmodl.fault;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ManagedObjectNotFound extends RuntimeFault {
   private ManagedObjectReference obj;

   public ManagedObjectNotFound() {
   }

   public ManagedObjectNotFound(String message) {
      super(message);
   }
}
