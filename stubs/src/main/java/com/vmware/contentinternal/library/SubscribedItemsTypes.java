// Stand-in for the internal vAPI binding holder com.vmware.contentinternal.library.SubscribedItemsTypes (data only).
package com.vmware.contentinternal.library;

import com.vmware.contentinternal.library.item.MetadataTypes;
import com.vmware.vapi.bindings.Structure;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class SubscribedItemsTypes {

   @Getter
   @Setter
   public static class SetSpec implements Structure {
      private String name;
      private String description;
      private String contentVersion;
      private String targetVmTemplate;
      private List<MetadataTypes.Info> metadata = new ArrayList<>();

      public SetSpec() {
      }
   }
}
