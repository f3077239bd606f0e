// Stand-in for vcde's pool of service clients lent out in try-with-resources blocks.
package com.vmware.vcde.util;

import java.util.function.Supplier;

public class PooledAutoCloseFactory<T> {
   private final Supplier<T> clients;

   public PooledAutoCloseFactory(Supplier<T> clients) {
      this.clients = clients;
   }

   public PooledAutoClose<T> getAutoCloseable() {
      return new PooledAutoClose<>(clients.get());
   }

   public static class PooledAutoClose<T> implements AutoCloseable {
      private final T client;

      PooledAutoClose(T client) {
         this.client = client;
      }

      public T getClient() {
         return client;
      }

      @Override
      public void close() {
      }
   }
}
