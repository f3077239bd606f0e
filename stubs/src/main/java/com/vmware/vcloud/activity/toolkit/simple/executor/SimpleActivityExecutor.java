// Stand-in for the activity toolkit executor: autowires each submitted activity from the Spring
// context and runs its phases on a pool thread.
package com.vmware.vcloud.activity.toolkit.simple.executor;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.vmware.vcloud.activity.toolkit.simple.ActivityRunner;
import com.vmware.vcloud.activity.toolkit.simple.SimpleActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class SimpleActivityExecutor implements ApplicationContextAware {
   private final ExecutorService pool = Executors.newCachedThreadPool(
         new ThreadFactoryBuilder().setNameFormat("activity-%d").setDaemon(true).build());
   private AutowireCapableBeanFactory beanFactory;

   @Override
   public void setApplicationContext(ApplicationContext context) {
      this.beanFactory = context.getAutowireCapableBeanFactory();
   }

   public <T> ListenableFuture<T> submit(SimpleActivity<T> activity) {
      beanFactory.autowireBean(activity);
      ActivityRunner<T> runner = new ActivityRunner<>(activity);
      pool.execute(runner);
      return runner.getFuture();
   }
}
