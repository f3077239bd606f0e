// Stand-in for vcde's borrowed SPBM (storage policy) session on the in-memory vCenter.
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import standin.Vcenter;

public class SpbmHandle implements AutoCloseable {
   final Vcenter vcenter;

   SpbmHandle(Vcenter vcenter) {
      this.vcenter = vcenter;
   }

   @Override
   public void close() {
   }
}
