// Stand-in for vcde's failure to open a vCenter session with a user's token.
package com.vmware.vsphere.vcde.vspheremgmt.session;

public class RawSvcConnectionException extends RuntimeException {
   public RawSvcConnectionException(String message, Throwable cause) {
      super(message, cause);
   }
}
