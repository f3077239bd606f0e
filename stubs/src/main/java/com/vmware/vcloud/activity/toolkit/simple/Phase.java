// Stand-in for the activity toolkit phase: a recorded call of a phase method with its arguments.
package com.vmware.vcloud.activity.toolkit.simple;

import java.lang.reflect.Method;
import java.util.Arrays;

public final class Phase {
   static final Phase FINISHED = new Phase(null, null);

   private final Method method;
   private final Object[] args;
   private long delayInMs;

   Phase(Method method, Object[] args) {
      this.method = method;
      this.args = args;
   }

   public Phase delayInMs(long delay) {
      this.delayInMs = delay;
      return this;
   }

   public long getDelayInMs() {
      return delayInMs;
   }

   public Method getMethod() {
      return method;
   }

   public Object[] getArgs() {
      return args;
   }

   public boolean isFinished() {
      return this == FINISHED;
   }

   @Override
   public String toString() {
      return method == null ? "finished" : method.getName() + Arrays.toString(args);
   }
}
