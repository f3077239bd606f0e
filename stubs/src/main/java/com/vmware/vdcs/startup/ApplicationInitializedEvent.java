// Stand-in for vdcs' event the host publishes once the application is initialized.
package com.vmware.vdcs.startup;

import org.springframework.context.ApplicationEvent;

public class ApplicationInitializedEvent extends ApplicationEvent {
   public ApplicationInitializedEvent(Object source) {
      super(source);
   }
}
