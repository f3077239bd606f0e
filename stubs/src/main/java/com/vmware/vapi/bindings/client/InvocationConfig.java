// Stand-in for the vAPI runtime class com.vmware.vapi.bindings.client.InvocationConfig. The real
// one carries the execution context to the vAPI runtime; nothing here reads it back.
package com.vmware.vapi.bindings.client;

import com.vmware.vapi.core.ExecutionContext;

public class InvocationConfig {

   public InvocationConfig(ExecutionContext executionContext) {
   }
}
