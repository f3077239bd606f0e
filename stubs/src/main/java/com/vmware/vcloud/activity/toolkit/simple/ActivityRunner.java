// Stand-in for the activity toolkit engine: runs one activity's phases on a pool thread.
package com.vmware.vcloud.activity.toolkit.simple;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.vmware.vcloud.activity.PhaseExceptions;
import com.vmware.vcloud.activity.toolkit.audit.AuditableSimpleActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ActivityRunner<T> implements Runnable {
   private static final Logger logger = LoggerFactory.getLogger(ActivityRunner.class);

   private final SimpleActivity<T> activity;
   private final SettableFuture<T> future = SettableFuture.create();

   public ActivityRunner(SimpleActivity<T> activity) {
      this.activity = activity;
   }

   public ListenableFuture<T> getFuture() {
      return future;
   }

   @Override
   @SuppressWarnings("unchecked")
   public void run() {
      runChain(() -> {
         activity.activityStarting();
         return activity.phaseBegin();
      });
      Throwable error = activity.outcomeError();
      if (error instanceof CancellationException) {
         runChain(activity::phaseCancellationCleanup);
      } else if (error != null) {
         runChain(activity::phaseFailureCleanup);
      }
      runChain(activity::phaseFinally);
      try {
         if (activity instanceof AuditableSimpleActivity) {
            AuditableSimpleActivity<T> auditable = (AuditableSimpleActivity<T>) activity;
            if (error == null) {
               auditable.postSuccessAuditEvent(activity.outcomeResult());
            } else {
               auditable.postFailureAuditEvent(new ExecutionException(error));
            }
         }
         activity.activityEnded(activity.outcomeResult(), error);
      } catch (RuntimeException e) {
         logger.warn("Ending activity {} failed", activity.getClass().getSimpleName(), e);
      }
      if (error == null) {
         future.set(activity.outcomeResult());
      } else if (error instanceof CancellationException) {
         future.cancel(false);
      } else {
         future.setException(error);
      }
   }

   private void runChain(Supplier<Phase> first) {
      Phase phase;
      try {
         phase = first.get();
      } catch (Throwable t) {
         phase = handle(t, null);
      }
      while (phase != null && !phase.isFinished()) {
         awaitFutures();
         phase = call(phase);
      }
      if (phase == null) {
         activity.finish(new IllegalStateException("A phase of " + activity.getClass() + " returned null"));
      }
      activity.finish(new IllegalStateException("Activity ended without a result"));
   }

   private void awaitFutures() {
      for (String name : activity.startPhase()) {
         Future<?> registered = activity.getRegisteredFuture(name);
         try {
            registered.get();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return;
         } catch (Exception e) {
            // the phase reads the outcome itself
         }
      }
   }

   private Phase call(Phase phase) {
      try {
         if (phase.getDelayInMs() > 0) {
            Thread.sleep(phase.getDelayInMs());
         }
         Method method = phase.getMethod();
         method.setAccessible(true);
         return (Phase) method.invoke(activity, phase.getArgs());
      } catch (InvocationTargetException e) {
         return handle(e.getCause(), phase);
      } catch (Throwable t) {
         return handle(t, phase);
      }
   }

   private Phase handle(Throwable t, Phase phase) {
      PhaseExceptions known = phase == null ? null
            : phase.getMethod().getAnnotation(PhaseExceptions.class);
      if (known != null && !(t instanceof CancellationException)) {
         for (Class<? extends Throwable> type : known.value()) {
            if (type.isInstance(t)) {
               try {
                  return activity.phaseException(t, phase);
               } catch (Throwable t2) {
                  return activity.finish(t2);
               }
            }
         }
      }
      if (!(t instanceof CancellationException)) {
         logger.debug("Phase {} of {} failed", phase, activity.getClass().getSimpleName(), t);
      }
      return activity.finish(t);
   }
}
