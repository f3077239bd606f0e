/*
 * Completes an asynchronous vAPI call from the outcome of a future: on success it hands the result
 * to the AsyncContext, and on failure it turns the throwable into a RuntimeException and sets it
 * as the context's error. The opId is read once at construction and tags every log line.
 */
package com.vmware.vmtx.activities;

import com.google.common.util.concurrent.FutureCallback;
import com.vmware.vapi.bindings.server.AsyncContext;
import com.vmware.vcde.util.ExceptionConverter;
import com.vmware.vmtx.utils.VapiUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VmtxActivityCallback<T> implements FutureCallback<T> {
   private static final Logger logger = LoggerFactory.getLogger(VmtxActivityCallback.class);
   private final AsyncContext<T> asyncContext;
   private final String opId;

   public VmtxActivityCallback(AsyncContext<T> asyncContext) {
      this.asyncContext = asyncContext;
      opId = VapiUtils.getOpId(asyncContext);
   }

   @Override
   public void onSuccess(T result) {
      logger.info("vapi opId: {} - vapi call finished successfully", opId);
      logger.debug("vapi opId: {} - setting result with value {}", opId, result);
      asyncContext.setResult(result);
   }

   @Override
   public void onFailure(Throwable t) {
      logger.error("vapi opId: {} - vapi call finished with an error", opId, t);
      // Order matters: throwables the ExceptionConverter handles become vAPI errors; other
      // RuntimeExceptions pass through unchanged; checked exceptions and Errors are wrapped, so
      // setError always receives a RuntimeException.
      RuntimeException activityException;
      if (ExceptionConverter.isHandledByConvertToVApiError(t)) {
         activityException = ExceptionConverter.convertToVApiError(t);
      } else if (t instanceof RuntimeException) {
         activityException = (RuntimeException) t;
      } else {
         activityException = new RuntimeException(t);
      }
      asyncContext.setError(activityException);
   }
}
