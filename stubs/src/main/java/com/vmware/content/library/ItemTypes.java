// Stand-in for the vAPI binding holder com.vmware.content.library.ItemTypes (data only).
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

public class ItemTypes {

   @Getter
   @Setter
   public static class FindSpec implements Structure {
      private String type;
      private Boolean cached;

      public FindSpec() {
      }
   }
}
