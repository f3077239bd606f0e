// Stand-in for vcde's activation (operation) context: one operation id per thread.
package com.vmware.vsphere.vcde.activation;

import java.util.UUID;

public final class Activation {
   private static final ThreadLocal<String> OPERATION_ID =
         ThreadLocal.withInitial(() -> "op-" + UUID.randomUUID());

   private Activation() {
   }

   public static String getOperationId() {
      return OPERATION_ID.get();
   }
}
