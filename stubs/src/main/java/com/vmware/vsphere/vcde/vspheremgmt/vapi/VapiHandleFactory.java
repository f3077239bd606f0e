// Stand-in for vcde's factory of vAPI handles by vCenter server guid.
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.google.common.util.concurrent.MoreExecutors;
import com.vmware.vapi.client.exception.ConnectionException;
import com.vmware.vapi.core.ExecutionContext;

import standin.ContentLibrary;
import standin.Vcenter;

public class VapiHandleFactory {
   private final Vcenter vcenter;
   private final ContentLibrary contentLibrary;

   public VapiHandleFactory(Vcenter vcenter, ContentLibrary contentLibrary) {
      this.vcenter = vcenter;
      this.contentLibrary = contentLibrary;
   }

   public VapiHandle borrow(String serverGuid, ExecutionContext executionContext) {
      if (!vcenter.getServerGuid().equalsIgnoreCase(serverGuid)) {
         throw new ConnectionException("No vAPI endpoint of vCenter " + serverGuid);
      }
      return new VapiHandle(contentLibrary, MoreExecutors.directExecutor());
   }
}
