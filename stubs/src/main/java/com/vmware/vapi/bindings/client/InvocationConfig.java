// Stand-in for the vAPI runtime class com.vmware.vapi.bindings.client.InvocationConfig.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

public class InvocationConfig {

   private final ExecutionContext executionContext;

   public InvocationConfig(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }
}
