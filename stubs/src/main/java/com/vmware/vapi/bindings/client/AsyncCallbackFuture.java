// Stand-in for the vAPI runtime class com.vmware.vapi.bindings.client.AsyncCallbackFuture.
package com.vmware.vapi.bindings.client;

import com.google.common.util.concurrent.AbstractFuture;

public class AsyncCallbackFuture<T> extends AbstractFuture<T> {

   public void onResult(T result) {
      set(result);
   }

   public void onError(RuntimeException error) {
      setException(error);
   }
}
