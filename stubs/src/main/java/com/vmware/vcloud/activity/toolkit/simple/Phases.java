// Stand-in for the activity toolkit: Phases.of(X.class) gives a recording proxy whose phase
// methods return a Phase naming the method and its arguments instead of running it.
package com.vmware.vcloud.activity.toolkit.simple;

import org.springframework.cglib.proxy.Callback;
import org.springframework.cglib.proxy.Enhancer;
import org.springframework.cglib.proxy.Factory;
import org.springframework.cglib.proxy.MethodInterceptor;
import org.springframework.objenesis.ObjenesisStd;

public final class Phases {
   private static final ObjenesisStd objenesis = new ObjenesisStd(true);

   private Phases() {
   }

   @SuppressWarnings("unchecked")
   public static <X> X of(Class<X> activityClass) {
      Enhancer enhancer = new Enhancer();
      enhancer.setSuperclass(activityClass);
      enhancer.setClassLoader(activityClass.getClassLoader());
      enhancer.setUseFactory(true);
      enhancer.setCallbackType(MethodInterceptor.class);
      Class<?> proxyClass = enhancer.createClass();
      Factory proxy = (Factory) objenesis.newInstance(proxyClass);
      proxy.setCallbacks(new Callback[] {(MethodInterceptor) (obj, method, args, methodProxy) ->
            Phase.class.equals(method.getReturnType()) ? new Phase(method, args)
                  : methodProxy.invokeSuper(obj, args)});
      return (X) proxy;
   }
}
