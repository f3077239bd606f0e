// Stand-in for vcde's SPBM session pool.
package com.vmware.vsphere.vcde.vspheremgmt.spbm;

import standin.Vcenter;

public class SpbmHandleFactory {
   private final Vcenter vcenter;

   public SpbmHandleFactory(Vcenter vcenter) {
      this.vcenter = vcenter;
   }

   public SpbmHandle borrowSpbmHandle() {
      return new SpbmHandle(vcenter);
   }
}
