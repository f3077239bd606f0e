// Stand-in for vcde's exception helper: digs the cause out of execution wrappers.
package com.vmware.vcde.util;

import com.google.common.util.concurrent.UncheckedExecutionException;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

public final class ExceptionUtils {
   private ExceptionUtils() {
   }

   public static Throwable unwrap(Throwable t) {
      while ((t instanceof ExecutionException || t instanceof UncheckedExecutionException
            || t instanceof CompletionException || t instanceof InvocationTargetException)
            && t.getCause() != null) {
         t = t.getCause();
      }
      return t;
   }
}
