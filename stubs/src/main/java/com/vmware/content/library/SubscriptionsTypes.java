// Stand-in for the vAPI binding holder com.vmware.content.library.SubscriptionsTypes (data only).
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

public class SubscriptionsTypes {

   @Getter
   @Setter
   public static class PlacementInfo implements Structure {
      private String folder;
      private String cluster;
      private String resourcePool;
      private String host;
      private String network;

      public PlacementInfo() {
      }
   }
}
