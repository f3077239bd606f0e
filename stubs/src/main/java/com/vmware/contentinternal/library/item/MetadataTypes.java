// Stand-in for the internal vAPI binding holder com.vmware.contentinternal.library.item.MetadataTypes (data only).
package com.vmware.contentinternal.library.item;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

public class MetadataTypes {

   @Getter
   @Setter
   public static class Info implements Structure {
      private String key;
      private String value;

      public Info() {
      }
   }
}
