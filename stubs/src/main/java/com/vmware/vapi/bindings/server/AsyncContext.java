// Stand-in for the vAPI runtime's asynchronous call context: the provider sets the result or the
// error of a call, and the host that made the call waits for it.
package com.vmware.vapi.bindings.server;

import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vapi.core.ExecutionContext;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncContext<T> {
   private final InvocationContext invocationContext;
   private final SettableFuture<T> outcome = SettableFuture.create();

   public AsyncContext(ExecutionContext executionContext) {
      this.invocationContext = new InvocationContext(executionContext);
   }

   public InvocationContext getInvocationContext() {
      return invocationContext;
   }

   public void setResult(T result) {
      outcome.set(result);
   }

   public void setError(RuntimeException error) {
      outcome.setException(error);
   }

   /** The result of the call; its error is thrown. */
   public T waitForResult(long timeoutSeconds) throws TimeoutException, InterruptedException {
      try {
         return outcome.get(timeoutSeconds, TimeUnit.SECONDS);
      } catch (ExecutionException e) {
         throw (RuntimeException) e.getCause();
      }
   }
}
