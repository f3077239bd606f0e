// Stand-in for vcde's logger with MessageFormat patterns; writes through slf4j.
package com.vmware.vsphere.vcde.logging;

import java.text.MessageFormat;

public class Logger {
   private final org.slf4j.Logger delegate;

   public Logger(String name) {
      this.delegate = org.slf4j.LoggerFactory.getLogger(name);
   }

   public void error(Throwable t, String pattern, Object[] args) {
      delegate.error(MessageFormat.format(pattern, args), t);
   }
}
