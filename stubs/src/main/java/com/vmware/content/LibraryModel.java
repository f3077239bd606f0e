// Stand-in for the vAPI binding com.vmware.content.LibraryModel (data only).
package com.vmware.content;

import com.vmware.content.library.StorageBacking;
import com.vmware.content.library.SubscriptionInfo;
import com.vmware.vapi.bindings.Structure;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LibraryModel implements Structure {

   private String id;
   private String name;
   private LibraryType type;
   private List<StorageBacking> storageBackings = new ArrayList<>();
   private SubscriptionInfo subscriptionInfo;

   public LibraryModel() {
   }

   public enum LibraryType {
      LOCAL, SUBSCRIBED
   }
}
