// Stand-in for vcde's handle to the vAPI services (content library) of one vCenter.
package com.vmware.vsphere.vcde.vspheremgmt.vapi;

import com.vmware.vapi.bindings.client.AsyncCallbackFuture;

import java.util.concurrent.Executor;

import standin.ContentLibrary;

public class VapiHandle implements AutoCloseable {
   private final ContentLibrary contentLibrary;
   private final Executor callbacks;

   VapiHandle(ContentLibrary contentLibrary, Executor callbacks) {
      this.contentLibrary = contentLibrary;
      this.callbacks = callbacks;
   }

   public <T> T getService(Class<T> service) {
      return contentLibrary.client(service, callbacks);
   }

   public <T> AsyncCallbackFuture<T> createTrackedFuture() {
      return new AsyncCallbackFuture<>();
   }

   @Override
   public void close() {
   }
}
