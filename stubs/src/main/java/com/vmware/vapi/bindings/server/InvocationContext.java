// Stand-in for the vAPI runtime's invocation context of a call.
package com.vmware.vapi.bindings.server;

import com.vmware.vapi.core.ExecutionContext;

public class InvocationContext {
   private final ExecutionContext executionContext;

   public InvocationContext(ExecutionContext executionContext) {
      this.executionContext = executionContext;
   }

   public ExecutionContext getExecutionContext() {
      return executionContext;
   }
}
