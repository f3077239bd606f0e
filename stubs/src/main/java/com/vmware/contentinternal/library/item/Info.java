// Stand-in for the internal vAPI binding com.vmware.contentinternal.library.item.Info (data only).
package com.vmware.contentinternal.library.item;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Info implements Structure {

   private String itemId;
   private String vmtxTemplateId;

   public Info() {
   }
}
