// Stand-in for the activity toolkit helper that turns a plain Future into a ListenableFuture.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.JdkFutureAdapters;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Future;

public class ListenableFutureFactory {
   public <T> ListenableFuture<T> toListenableFuture(Future<T> future) {
      return future instanceof ListenableFuture ? (ListenableFuture<T>) future
            : JdkFutureAdapters.listenInPoolThread(future);
   }
}
