// Stand-in for vcde's base of Spring configurations that hand out vAPI clients of a web
// application's services (here: the content library stand-in), answering their callbacks on the
// pool its constructor sizes.
package com.vmware.vcde.common.services;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;

import standin.ContentLibrary;

public abstract class VapiConfigBase {
   private final ExecutorService callbacks;

   @Autowired
   private ContentLibrary contentLibrary;

   protected VapiConfigBase(int threadPoolSize, int keepAliveTimeSeconds, int queueSize,
         String threadPrefix) {
      ThreadPoolExecutor pool = new ThreadPoolExecutor(threadPoolSize, threadPoolSize,
            keepAliveTimeSeconds, TimeUnit.SECONDS, new LinkedBlockingQueue<>(queueSize),
            new ThreadFactoryBuilder().setNameFormat(threadPrefix + "%d").setDaemon(true).build());
      pool.allowCoreThreadTimeOut(true);
      this.callbacks = pool;
   }

   protected void initStub(String war, Class<?> service) {
      createStub(war, service);
   }

   protected <T> T createStub(String war, Class<T> service) {
      return contentLibrary.client(war, service, callbacks);
   }
}
