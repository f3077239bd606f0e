/*
 * Submits a SimpleActivity to the injected executor and ties its future to a VmtxActivityCallback,
 * so the vAPI AsyncContext is completed when the activity finishes. The run method returns right
 * after submitting; the result or error reaches the caller only through the context.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;
import com.vmware.vcloud.activity.toolkit.simple.executor.SimpleActivityExecutor;
import com.vmware.vmtx.utils.VapiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class VmtxActivityTemplate {
   private static final Logger logger = LoggerFactory.getLogger(VmtxActivityTemplate.class);
   @Autowired
   private SimpleActivityExecutor executor;

   public <T> void run(final AsyncContext<T> asyncContext,
         final SimpleActivity<T> activity) {
      final String opId = VapiUtils.getOpId(asyncContext);
      logger.info("vapi opId: {} - running activity {} with handle {} and entity {}", opId,
            activity.getClass().getSimpleName(),
            activity.getHandleAsUri(),
            activity.getEntityIdAsUri());
      final ListenableFuture<T> future = executor.submit(activity);
      // With no executor given, Guava runs the callback on the thread that completes the future,
      // or on this thread if it is already done.
      Futures.addCallback(future, new VmtxActivityCallback<T>(asyncContext));
   }
}
