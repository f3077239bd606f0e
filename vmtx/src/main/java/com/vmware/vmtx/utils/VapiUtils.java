/*
 * Carries an operation id under the "opId" key through vAPI execution contexts: it reads the id
 * from an incoming async context, or builds outgoing invocation config from Activation's current
 * id.
 */
package com.vmware.vmtx.utils;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vapi.core.ExecutionContext;
import com.vmware.vsphere.vcde.activation.Activation;

import java.util.Collections;

public class VapiUtils {
   public static final String OP_ID = "opId";

   public static <T> String getOpId(AsyncContext<T> asyncContext) {
      return asyncContext.getInvocationContext().getExecutionContext()
         .retrieveApplicationData().getProperty(OP_ID);
   }

   public static InvocationConfig getInvocationConfigForOpId() {
      String opId = Activation.getOperationId();
      // Only the opId entry is set, and the security context is passed as null.
      ExecutionContext.ApplicationData appData = new ExecutionContext.ApplicationData(Collections.singletonMap(OP_ID, opId));
      return new InvocationConfig(new ExecutionContext(appData, null));
   }
}
