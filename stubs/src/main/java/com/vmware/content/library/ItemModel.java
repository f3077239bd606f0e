// Stand-in for the vAPI binding com.vmware.content.library.ItemModel (data only).
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ItemModel implements Structure {

   private String id;
   private String libraryId;
   private String name;
   private String description;
   private String type;
   private String contentVersion;

   public ItemModel() {
   }
}
