// Stand-in for the content library class com.vmware.cl.typeadapter.SubscriptionContext (data only).
package com.vmware.cl.typeadapter;

import com.vmware.content.library.SubscriptionsTypes;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SubscriptionContext {

   private String serverGuid;
   private SubscriptionsTypes.PlacementInfo placementInfo;
   private String datastoreId;
   private String subscribedLibraryId;
   private String subscriptionId;

   public SubscriptionContext() {
   }
}
