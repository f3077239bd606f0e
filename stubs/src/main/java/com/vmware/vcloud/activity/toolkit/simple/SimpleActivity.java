// Stand-in for the activity toolkit's phase-based activity. SimpleActivityExecutor runs
// phaseBegin() and then each returned phase, waiting in between for the futures the phase
// registered; finish(...) ends it with a result or an error.
package com.vmware.vcloud.activity.toolkit.simple;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public abstract class SimpleActivity<T> {
   private URI handle;
   private URI entityId;
   private final Map<String, Future<?>> futures = new LinkedHashMap<>();
   private Set<String> phaseFutures = new LinkedHashSet<>();
   private Set<String> completedFutures = new LinkedHashSet<>();
   private volatile boolean canceled;
   private boolean ended;
   private T result;
   private Throwable error;

   protected SimpleActivity() {
   }

   protected SimpleActivity(URI handle, URI entityId) {
      this.handle = handle;
      this.entityId = entityId;
   }

   protected SimpleActivity(URI handle, String entityId) {
      this(handle, URI.create(entityId));
   }

   public abstract Phase phaseBegin();

   public URI getHandleAsUri() {
      return handle;
   }

   public URI getEntityIdAsUri() {
      return entityId;
   }

   public synchronized void registerFuture(String name, Future<?> future) {
      futures.put(name, future);
      phaseFutures.add(name);
   }

   @SuppressWarnings("unchecked")
   public <R> R getFutureResult(String name) throws ExecutionException {
      Future<?> future;
      synchronized (this) {
         future = futures.get(name);
      }
      if (future == null) {
         throw new IllegalStateException("No future registered as " + name);
      }
      try {
         return (R) future.get();
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new ExecutionException(e);
      }
   }

   public <R> R getUncheckedFutureResult(String name) {
      try {
         return getFutureResult(name);
      } catch (ExecutionException e) {
         return SimpleActivity.<R, RuntimeException>sneakyThrow(e.getCause());
      }
   }

   @SuppressWarnings("unchecked")
   private static <R, E extends Throwable> R sneakyThrow(Throwable t) throws E {
      throw (E) t;
   }

   public synchronized Set<String> getCompletedFutures() {
      return new LinkedHashSet<>(completedFutures);
   }

   public Phase finish(T result) {
      if (!ended) {
         ended = true;
         this.result = result;
      }
      return Phase.FINISHED;
   }

   public Phase finish(Throwable error) {
      if (!ended) {
         ended = true;
         this.error = error;
      }
      return Phase.FINISHED;
   }

   public Phase finish() {
      return finish((T) null);
   }

   public Phase phaseException(Throwable t, Phase failed) {
      return finish(t);
   }

   public Phase phaseFailureCleanup() {
      return Phase.FINISHED;
   }

   public Phase phaseCancellationCleanup() {
      return Phase.FINISHED;
   }

   public Phase phaseFinally() {
      return Phase.FINISHED;
   }

   public boolean isCanceled() {
      return canceled;
   }

   public void setCanceled(boolean canceled) {
      this.canceled = canceled;
   }

   /** Marks the activity canceled; with @PropagateCancelation its pending futures are cancelled. */
   public synchronized void requestCancel() {
      canceled = true;
      if (getClass().isAnnotationPresent(
            com.vmware.vcloud.activity.toolkit.annotation.PropagateCancelation.class)) {
         for (String name : completedFutures) {
            futures.get(name).cancel(true);
         }
         for (String name : phaseFutures) {
            futures.get(name).cancel(true);
         }
      }
   }

   /** Called by the executor before phaseBegin. */
   public void activityStarting() {
   }

   /** Called by the executor once the activity has its outcome and ran its last phase. */
   public void activityEnded(T result, Throwable error) {
   }

   synchronized Set<String> startPhase() {
      Set<String> previous = phaseFutures;
      completedFutures = previous;
      phaseFutures = new LinkedHashSet<>();
      return previous;
   }

   synchronized Future<?> getRegisteredFuture(String name) {
      return futures.get(name);
   }

   T outcomeResult() {
      return result;
   }

   Throwable outcomeError() {
      return error;
   }
}
