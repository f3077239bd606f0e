// Stand-in for the vAPI binding com.vmware.content.library.SubscriptionInfo (data only).
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubscriptionInfo implements Structure {

   private Boolean onDemand;

   public SubscriptionInfo() {
   }
}
