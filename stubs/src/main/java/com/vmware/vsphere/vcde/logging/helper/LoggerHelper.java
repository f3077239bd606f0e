// Stand-in for vcde's logger factory.
package com.vmware.vsphere.vcde.logging.helper;

import com.vmware.vsphere.vcde.logging.Logger;

public final class LoggerHelper {
   private LoggerHelper() {
   }

   public static Logger getLogger(String name) {
      return new Logger(name);
   }
}
