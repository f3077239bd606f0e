// Stand-in for the vAPI binding com.vmware.content.library.StorageBacking (data only).
package com.vmware.content.library;

import com.vmware.vapi.bindings.Structure;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class StorageBacking implements Structure {

   private Type type;
   private String datastoreId;

   public StorageBacking() {
   }

   public enum Type {
      DATASTORE, OTHER
   }
}
